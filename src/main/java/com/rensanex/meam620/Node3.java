package com.rensanex.meam620;

// A cell index in the 3-D occupancy grid, equal and hashed by its coordinates.
public class Node3 {

  private final int x;
  private final int y;
  private final int z;

  public Node3(int x, int y, int z){
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public int getX(){
    return x;
  }

  public int getY(){
    return y;
  }

  public int getZ(){
    return z;
  }

  public int[] getVect(){
    return new int[]{x, y, z};
  }

  @Override
  public boolean equals(Object o){
    if(!(o instanceof Node3)) return false;
    Node3 n = (Node3) o;
    return x == n.x && y == n.y && z == n.z;
  }

  @Override
  public int hashCode(){
    return (x*31 + y)*31 + z;
  }

}
