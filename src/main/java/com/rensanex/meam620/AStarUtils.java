/*
 * Plans a collision-free path through a 3D occupancy grid using A* search over a 26-connected
 * neighbourhood. The array-based astar snaps continuous start and stop points to grid cells with
 * space2grid. It then runs the index-based astar, puts the exact endpoints around the returned
 * cell centres and flattens them into an N-by-3 array. The index-based search keeps per-cell g and
 * f cost arrays, an open set, a closed set and a cameFrom map. Each loop removes the open node
 * with the lowest f, stops if it is the goal, and otherwise relaxes its neighbours through
 * tryAddNeighbors and tryAddNeighbor, after which reconstructPath walks cameFrom back and converts
 * cells to space with grid2space.
 */
package com.rensanex.meam620;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static methods and no static fields; all search state lives in locals passed between
 * methods, so separate calls share nothing.
 */
public class AStarUtils {

  public AStarUtils(){
  }

  /**
   * Returns pi times n, e.g. 2 gives about 6.2832; no other method here calls it.
   */
  public static double returnPiN(double n){
      return Math.PI*n;
  }

  // start and stop are length 3 vectors
  public static double[][] astar(double[][][] occupancyGrid, double[] res, double[] bounds, double[] start, double[] stop){
    // Dimensions are read from the first row and column, so the grid must be non-empty and
    // rectangular; gridSize is what space2grid clamps to.
    int xLen = occupancyGrid.length;
    int yLen = occupancyGrid[0].length;
    int zLen = occupancyGrid[0][0].length;
    int[] gridSize = new int[]{xLen, yLen, zLen};

    Point3D startP = new Point3D(start);
    Point3D stopP = new Point3D(stop);
    // Both endpoints are clamped into the grid, so a point outside the bounds searches from the
    // nearest edge cell.
    int[] startGridI = space2grid(start, bounds, res, gridSize);
    int[] stopGridI = space2grid(stop, bounds, res, gridSize);

    List<Point3D> path = astar(occupancyGrid, bounds, res, startGridI, stopGridI);
    // Null means the open set ran out without the goal cell being expanded.
    if(path == null) return null;

    // The exact requested points become the first and last rows; the start cell's centre still
    // follows as the second row, and the goal cell's centre precedes the last.
    path.add(0, startP);
    path.add(stopP);

    return pathToMatlabArray(path);
  }

  private static double[][] pathToMatlabArray(List<Point3D> path){
    // One row per point in list order, with columns x, y and z.
    double[][] pathArray = new double[path.size()][3];
    Iterator<Point3D> iter = path.iterator();
    int i = 0;
    while(iter.hasNext()){
      Point3D p = iter.next();
      pathArray[i][0] = p.getX();
      pathArray[i][1] = p.getY();
      pathArray[i][2] = p.getZ();
      i++;
    }
    return pathArray;
  }

  // takes start and goal as grid indices, returns the path as points in space coordinates
  public static List<Point3D> astar(double[][][] occupancyGrid, double[] bounds, double[] res, int[] startI, int[] goalI){
    int xLen = occupancyGrid.length;
    int yLen = occupancyGrid[0].length;
    int zLen = occupancyGrid[0][0].length;
    int[] gridSize = new int[]{xLen, yLen, zLen};

    // g_cost is the best known path length from start to each cell, and f_cost adds the heuristic
    // to order expansion; MAX_VALUE marks a cell not yet reached, so any real cost compares lower.
    double[][][] g_cost = new double[xLen][yLen][zLen];
    double[][][] f_cost = new double[xLen][yLen][zLen];
    // fill all costs with infinity
    for(int x = 0; x < xLen; x++)
    for(int y = 0; y < yLen; y++)
    for(int z = 0; z < zLen; z++){
      f_cost[x][y][z] = Double.MAX_VALUE;
      g_cost[x][y][z] = Double.MAX_VALUE;
    }

    // cameFrom maps each reached node to its best predecessor, and start never gets an entry,
    // which ends the walk in reconstructPath; the sets and map depend on Node3's equals and
    // hashCode.
    Map<Node3, Node3> cameFrom = new HashMap<Node3, Node3>();
    Set<Node3> open_set = new HashSet<Node3>();
    Set<Node3> closed_set = new HashSet<Node3>();

    Node3 start = new Node3(startI[0], startI[1], startI[2]);
    Node3 goal = new Node3(goalI[0], goalI[1], goalI[2]);

    // add start node
    open_set.add(start);
    g_cost[start.getX()][start.getY()][start.getZ()] = 0;
    f_cost[start.getX()][start.getY()][start.getZ()] = g_cost[start.getX()][start.getY()][start.getZ()] + h_cost_estimate(start, goal, res);

    while(!open_set.isEmpty()){
      // remove curr with lowest f_cost
      Node3 current = removeMinPoint(f_cost, open_set);

      // once we have expanded the goal node we can return the path
      if(current.equals(goal)) return reconstructPath(cameFrom, goal, bounds, res, gridSize);
      // Once closed, a node is never updated again, because tryAddNeighbor skips closed nodes.
      closed_set.add(current);
      tryAddNeighbors(current, goal, open_set, closed_set, res, occupancyGrid, g_cost, f_cost, cameFrom);
    }

    // no path
    return null;
  }

  private static void tryAddNeighbors(Node3 current, Node3 goal, Set<Node3> open_set, Set<Node3> closed_set, double[] res, double[][][] occupancyGrid, double[][][] g_cost, double[][][] f_cost, Map<Node3, Node3> cameFrom){
    // Step costs are in space units: an axis move costs that axis's resolution and a diagonal
    // costs the Euclidean length of the combined step, e.g. res {0.1, 0.1, 0.2} gives an XY
    // diagonal of about 0.1414 and a corner diagonal of about 0.2449.
    double[] cost = {res[0],res[1],res[2]};

    int nodeX = current.getX();
    int nodeY = current.getY();
    int nodeZ = current.getZ();

    // try neighbors along each axis
    tryAddNeighbor(current, goal, res, nodeX+1,nodeY,nodeZ, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, cost[0]);
    tryAddNeighbor(current, goal, res, nodeX,nodeY+1,nodeZ, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, cost[1]);
    tryAddNeighbor(current, goal, res, nodeX,nodeY,nodeZ+1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, cost[2]);

    tryAddNeighbor(current, goal, res, nodeX-1,nodeY,nodeZ, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, cost[0]);
    tryAddNeighbor(current, goal, res, nodeX,nodeY-1,nodeZ, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, cost[1]);
    tryAddNeighbor(current, goal, res, nodeX,nodeY,nodeZ-1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, cost[2]);

    // try neighbors along each XY plane diagonals
    double xy_cost = Math.sqrt(cost[0]*cost[0] + cost[1]*cost[1]);
    tryAddNeighbor(current, goal, res, nodeX+1,nodeY+1,nodeZ, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xy_cost);
    tryAddNeighbor(current, goal, res, nodeX-1,nodeY-1,nodeZ, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xy_cost);
    tryAddNeighbor(current, goal, res, nodeX+1,nodeY-1,nodeZ, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xy_cost);
    tryAddNeighbor(current, goal, res, nodeX-1,nodeY+1,nodeZ, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xy_cost);

    // try neighbors along each XZ plane diagonals
    double xz_cost = Math.sqrt(cost[0]*cost[0] + cost[2]*cost[2]);
    tryAddNeighbor(current, goal, res, nodeX+1,nodeY,nodeZ+1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xz_cost);
    tryAddNeighbor(current, goal, res, nodeX-1,nodeY,nodeZ+1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xz_cost);
    tryAddNeighbor(current, goal, res, nodeX+1,nodeY,nodeZ-1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xz_cost);
    tryAddNeighbor(current, goal, res, nodeX-1,nodeY,nodeZ-1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xz_cost);

    // try neighbors along each YZ plane diagonals
    double yz_cost = Math.sqrt(cost[1]*cost[1] + cost[2]*cost[2]);
    tryAddNeighbor(current, goal, res, nodeX,nodeY-1,nodeZ+1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, yz_cost);
    tryAddNeighbor(current, goal, res, nodeX,nodeY+1,nodeZ+1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, yz_cost);
    tryAddNeighbor(current, goal, res, nodeX,nodeY-1,nodeZ-1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, yz_cost);
    tryAddNeighbor(current, goal, res, nodeX,nodeY+1,nodeZ-1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, yz_cost);

    // try neighbors for each other corner diagonals
    double xyz_cost = Math.sqrt(cost[0]*cost[0] + cost[1]*cost[1] + cost[2]*cost[2]);
    tryAddNeighbor(current, goal, res, nodeX+1,nodeY+1,nodeZ+1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xyz_cost);
    tryAddNeighbor(current, goal, res, nodeX+1,nodeY+1,nodeZ-1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xyz_cost);
    tryAddNeighbor(current, goal, res, nodeX+1,nodeY-1,nodeZ+1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xyz_cost);
    tryAddNeighbor(current, goal, res, nodeX+1,nodeY-1,nodeZ-1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xyz_cost);

    tryAddNeighbor(current, goal, res, nodeX-1,nodeY+1,nodeZ+1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xyz_cost);
    tryAddNeighbor(current, goal, res, nodeX-1,nodeY+1,nodeZ-1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xyz_cost);
    tryAddNeighbor(current, goal, res, nodeX-1,nodeY-1,nodeZ+1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xyz_cost);
    tryAddNeighbor(current, goal, res, nodeX-1,nodeY-1,nodeZ-1, open_set, closed_set, occupancyGrid, g_cost, f_cost, cameFrom, xyz_cost);
  }

  // should stay in grid coordinates
  private static void tryAddNeighbor(Node3 current, Node3 goal, double[] res, int x, int y, int z, Set<Node3> open_set, Set<Node3> closed_set, double[][][] occupancyGrid, double[][][] g_cost, double[][][] f_cost, Map<Node3, Node3> cameFrom, double delCost){
    // Cells outside the grid, and cells whose occupancy value is exactly 1.0, are never entered;
    // any other value counts as free.
    if(outOfBounds(x,y,z, occupancyGrid)){
      return;
    }
    if(occupancyGrid[x][y][z] == 1.0){
      return;
    }

    Node3 p = new Node3(x,y,z);
    // A neighbour's cost and predecessor change only when the route through current is strictly
    // shorter, so ties keep the earlier predecessor.
    if(!closed_set.contains(p)){
      // e.g. a current g of 0.3 plus a 0.1 axis step gives 0.4, which replaces MAX_VALUE the first
      // time a cell is reached.
      double new_g_cost = delCost + g_cost[current.getX()][current.getY()][current.getZ()];
      if(g_cost[p.getX()][p.getY()][p.getZ()] > new_g_cost){
        g_cost[p.getX()][p.getY()][p.getZ()] = new_g_cost;
        f_cost[p.getX()][p.getY()][p.getZ()] = g_cost[p.getX()][p.getY()][p.getZ()] + h_cost_estimate(p, goal, res);

        if(cameFrom != null)
          cameFrom.put(p, current);
      }
      // Added even when its cost did not improve, since the set ignores duplicates.
      open_set.add(p);
    }

  }

  /**
   * Negative indices and indices at or beyond a dimension's length count as outside.
   */
  private static boolean outOfBounds(int x, int y, int z, double[][][] occupancyGrid){
    int xLen = occupancyGrid.length;
    int yLen = occupancyGrid[0].length;
    int zLen = occupancyGrid[0][0].length;

    if(x >= xLen || y >= yLen || z >= zLen){
      return true;
    }

    if(x < 0 || y < 0 || z < 0){
      return true;
    }

    return false;
  }

  /**
   * Inserts each predecessor at the front of the linked list, so the result runs from start to
   * goal, with every point at its cell centre.
   */
  private static List<Point3D> reconstructPath(Map<Node3, Node3> cameFrom, Node3 goal, double[] bounds, double[] res, int[] gridSize){
    List<Point3D> path = new LinkedList<Point3D>();
    Point3D goalP = new Point3D(grid2space(goal.getVect(), bounds, res, gridSize));

    path.add(0, goalP);
    Node3 current = cameFrom.get(goal);
    while(current != null){
      Point3D currentP = new Point3D(grid2space(current.getVect(), bounds, res, gridSize));
      path.add(0, currentP);
      current = cameFrom.get(current);
    }
    return path;
  }

  /**
   * Scans the whole open set linearly, so each expansion costs time proportional to its size; with
   * equal f values the first node in HashSet iteration order wins, and the chosen node is removed
   * before returning.
   */
  private static Node3 removeMinPoint(double[][][] dist, Set<Node3> open_set){
    double minDist = Double.MAX_VALUE;
    Node3 minNode = null;

    Iterator<Node3> iter = open_set.iterator();

    while(iter.hasNext()){
      Node3 n = iter.next();
      double d = dist[n.getX()][n.getY()][n.getZ()];
      if(d < minDist){
        minDist = d;
        minNode = n;
      }
    }

    open_set.remove(minNode);
    return minNode;
  }

  /**
   * Straight-line distance in space units between cells, e.g. an index difference of (3,4,0) at
   * resolution 0.1 gives 0.5; because every step costs its own straight-line length, this never
   * exceeds the true remaining cost.
   */
  private static double h_cost_estimate(Node3 n, Node3 goal, double[] res){
    double dx = (goal.getX() - n.getX())*res[0];
    double dy = (goal.getY() - n.getY())*res[1];
    double dz = (goal.getZ() - n.getZ())*res[2];
    return Math.sqrt(dx*dx + dy*dy + dz*dz);
  }

  // must return integers
  // offset is where the node lands within it's grid cube, between 0 and 1
  public static int[] space2grid(double[] space, double[] bounds, double[] res, int[] gridSize){
    double offsetX = .5;
    double offsetY = .5;
    double offsetZ = .5;

    // The -.5 and the offset cancel, so for points above the lower bound the index is the whole
    // number of cells from it, e.g. bound 0, res 0.1 and coordinate 0.37 give 3.7, hence 3; the
    // int cast truncates toward zero, and the clamps below keep the result within 0 to size-1.
    int gridX = (int)((space[0] - bounds[0])/res[0] - .5 + offsetX);
    int gridY = (int)((space[1] - bounds[1])/res[1] - .5 + offsetY);
    int gridZ = (int)((space[2] - bounds[2])/res[2] - .5 + offsetZ);

    // ensure grid coordinates don't fall outside of map
    gridX = Math.max(gridX, 0);
    gridY = Math.max(gridY, 0);
    gridZ = Math.max(gridZ, 0);
    gridX = Math.min(gridX, gridSize[0]-1);
    gridY = Math.min(gridY, gridSize[1]-1);
    gridZ = Math.min(gridZ, gridSize[2]-1);
    return new int[]{gridX, gridY, gridZ};
  }

  /**
   * Same conversion, for a node's index vector.
   */
  public static double[] grid2space(Node3 gridP, double[] bounds, double[] res, int[] gridSize){
    return grid2space(gridP.getVect(), bounds, res, gridSize);
  }

  public static double[] grid2space(int[] grid, double[] bounds, double[] res, int[] gridSize){
    double offsetX = .5;
    double offsetY = .5;
    double offsetZ = .5;

    // Gives the centre of the cell, e.g. index 3 with res 0.1 and bound 0 gives 0.35, which
    // space2grid maps back to 3.
    double x = (grid[0]+offsetX)*res[0] + bounds[0];
    double y = (grid[1]+offsetY)*res[1] + bounds[1];
    double z = (grid[2]+offsetZ)*res[2] + bounds[2];

    return new double[] {x,y,z};
  }

}
