package com.rensanex.meam620;

// A point in space, made from a length 3 vector of x, y, z.
public class Point3D {

  private final double x;
  private final double y;
  private final double z;

  public Point3D(double[] p){
    this.x = p[0];
    this.y = p[1];
    this.z = p[2];
  }

  public double getX(){
    return x;
  }

  public double getY(){
    return y;
  }

  public double getZ(){
    return z;
  }

}
