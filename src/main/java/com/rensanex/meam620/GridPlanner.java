/*
 * Plans paths on a fixed 100 by 100 grid of unit cells, where cell (x, y) covers space from x to
 * x+1 and from y to y+1. getReachableNeighbors turns wall segments into an 8-bit move mask per
 * cell, and both grid searches read only those masks. The double-based astar first snaps start and
 * goal to cell centers visible from the raw points, searches cell to cell with a step cost of move
 * length plus a penalty for nearby blocked cells, and returns cell centers. BuildDMapFromCollector
 * instead expands Dijkstra-style from one cell over the whole grid and returns the cost array.
 */
package com.rensanex.meam620;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridPlanner {
	/**
	 * Half-width of the square window scanned by get_wall_cost; 3 gives at most a 7 by 7 window.
	 */
	public static final int WALL_MARGIN = 3;
	/**
	 * Numerator of the per-cell wall penalty: a blocked cell at the node itself adds 20, one a
	 * single step away adds 20/4 = 5.
	 */
	public static final double WALL_COST = 20;
	/**
	 * Full width of the corridor tested for each move; intersectsFatLine shifts two side segments
	 * by half of it, 0.75, to each side of the center segment.
	 */
	public static final double NEIGHBORS_LANE_WIDTH = 1.5;

	// Each cell gets an 8-bit mask of reachable neighbors, clockwise from (-1,-1):
	// bit0 (-1,-1), bit1 (0,-1), bit2 (+1,-1), bit3 (+1,0), bit4 (+1,+1), bit5 (0,+1), bit6 (-1,+1), bit7 (-1,0)
	public static int[][] getReachableNeighbors(Set<Line2D> walls) {
		int[][] masks = new int[100][100];
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				masks[x][y] = 0xFF;
				// Edge cells lose the bits pointing off the grid, e.g. x == 0 keeps 0x3E, dropping
				// bits 0, 6 and 7, the three moves toward x-1.
				if (x == 0) masks[x][y] &= 0x3E;
				if (x == 99) masks[x][y] &= 0xE3;
				if (y == 0) masks[x][y] &= 0xF8;
				if (y == 99) masks[x][y] &= 0x8F;
				Iterator<Line2D> iter = walls.iterator();
				// Each wall can only clear bits, so the scan stops once the mask reaches zero.
				while (iter.hasNext() && masks[x][y] > 0) {
					Line2D line = iter.next();
					masks[x][y] &= buildMask(line, x, y, NEIGHBORS_LANE_WIDTH);
				}
			}	
		}
		
		// Runs after every wall is applied, so a block seen from one side is applied to both
		// cells.
		cleanup_dead_ends(masks);
		
		return masks;
	}

	// Makes blocked moves symmetric: if a cell cannot reach a neighbor, that neighbor cannot reach it either
	public static void cleanup_dead_ends(int[][] masks) {
		// Only interior cells are scanned, so every neighbor index stays inside the array; the
		// reverse of bit k is bit (k+4) mod 8 on the neighbor, e.g. bit0 toward (-1,-1) pairs with
		// bit4 (0x10) of cell (x-1, y-1).
		for (int x = 1; x < 99; x++) {
			for (int y = 1; y < 99; y++) {
				if ((masks[x][y] & 0x01) == 0) masks[x-1][y-1] &= ~0x10;
				if ((masks[x][y] & 0x02) == 0) masks[x][y-1] &= ~0x20;
				if ((masks[x][y] & 0x04) == 0) masks[x+1][y-1] &= ~0x40;
				if ((masks[x][y] & 0x08) == 0) masks[x+1][y] &= ~0x80;
				if ((masks[x][y] & 0x10) == 0) masks[x+1][y+1] &= ~0x01;
				if ((masks[x][y] & 0x20) == 0) masks[x][y+1] &= ~0x02;
				if ((masks[x][y] & 0x40) == 0) masks[x-1][y+1] &= ~0x04;
				if ((masks[x][y] & 0x80) == 0) masks[x-1][y] &= ~0x08;
			}
		}
	}

	/**
	 * Tests each move as a segment from this cell's center to the neighbor's center, setting a bit
	 * for every move whose corridor touches this one wall.
	 */
	private static int buildMask(Line2D line, int x, int y, double laneWidth) {
		int mask = 0;
		mask |= intersectsFatLine(line, x+0.5, y+0.5, x-0.5, y-0.5, laneWidth) ? (1<<0) : 0;
		mask |= intersectsFatLine(line, x+0.5, y+0.5, x+0.5, y-0.5, laneWidth) ? (1<<1) : 0;
		mask |= intersectsFatLine(line, x+0.5, y+0.5, x+1.5, y-0.5, laneWidth) ? (1<<2) : 0;
		mask |= intersectsFatLine(line, x+0.5, y+0.5, x+1.5, y+0.5, laneWidth) ? (1<<3) : 0;
		mask |= intersectsFatLine(line, x+0.5, y+0.5, x+1.5, y+1.5, laneWidth) ? (1<<4) : 0;
		mask |= intersectsFatLine(line, x+0.5, y+0.5, x+0.5, y+1.5, laneWidth) ? (1<<5) : 0;
		mask |= intersectsFatLine(line, x+0.5, y+0.5, x-0.5, y+1.5, laneWidth) ? (1<<6) : 0;
		mask |= intersectsFatLine(line, x+0.5, y+0.5, x-0.5, y+0.5, laneWidth) ? (1<<7) : 0;
	    // Inverting within 8 bits turns blocked bits into reachable bits; a wall that blocks only
	    // the move up gives 0xFD before clean_mask.
	    return clean_mask(~mask & 0xFF);
	}
	
	// Rotates through the 8 directions, dropping any direction whose two adjacent directions are both blocked
	public static int clean_mask(int mask) {
		// Each pass tests bit1 against bits 0 and 2, then rotates left by one with bit 7 wrapped
		// into bit 0; after 8 passes every original bit has been tested and the mask is back in
		// its original alignment. Example: 0x02 (only up open) becomes 0, while 0x03 stays 0x03
		// because up and up-left each have an open neighbor.
		int temp = mask;
		for (int i = 0; i < 8; i++) {
			if (((1 << 1) & temp) > 0 && ((1 << 2) & temp) <= 0  && ((1 << 0) & temp) <= 0) temp &= 0xFD;
			temp <<= 1;
			if ((temp & 0x100) > 0) {
				temp |= (1 << 0);
				temp &= 0xFF;
			} else {
				temp &= 0xFE;
			}
		}
		return temp;
	}

	/**
	 * Reports a hit when the wall crosses the segment itself or either parallel copy shifted half
	 * the lane width to each side.
	 */
	public static boolean intersectsFatLine(Line2D wall, double x1, double y1, double x2, double y2, double laneWidth) {
		if (wall.intersectsLine(x1, y1, x2, y2))
			return true;
		// atan2 gets (dx, dy) here, so cos(theta) is dy/len and sin(theta) is dx/len, which makes
		// the (-dx, +dy) offset perpendicular to the segment. Example: a move one cell right gives
		// theta = pi/2, dx = 0, dy = 0.75, so the side segments run 0.75 above and below it.
		double theta = Math.atan2(x2 - x1, y2 - y1);
		double dx = (laneWidth / 2.0) * Math.cos(theta);
		double dy = (laneWidth / 2.0) * Math.sin(theta);
		if (wall.intersectsLine(x1-dx, y1+dy, x2-dx, y2+dy))
			return true;
		if (wall.intersectsLine(x1+dx, y1-dy, x2+dx, y2-dy))
			return true;
		return false;
	}

	private static Point space2grid(Point2D space) {
		return space2grid(space.getX(), space.getY());
	}
	
	/**
	 * Truncates toward zero, so 3.7 maps to cell 3 and -0.5 to cell 0.
	 */
	public static Point space2grid(double x, double y) {
		return new Point((int)x, (int)y);
	}

	public static Point2D getGridCenter(int x, int y) {
		return new Point2D.Double(0.5 + x, 0.5 + y);
	}

	/**
	 * Brackets the grid path with the snapped centers; the grid path already starts and ends at
	 * those same centers, so the first two and last two entries coincide when both ends snapped.
	 * Returns null when the goal cell cannot be reached through the masks.
	 */
	public static List<Point2D> astar(double startX, double startY, double goalX, double goalY, int[][] neighbors, Collection<Line2D> walls) {
		Point2D centerStart = findNearestReachableGridCenter(startX, startY, walls);
		Point2D centerGoal = findNearestReachableGridCenter(goalX, goalY, walls);
		List<Point2D> path = astar(space2grid(centerStart), space2grid(centerGoal), neighbors);
		if (path == null) return null;
		path.add(0, centerStart);
		path.add(centerGoal);
		return path;
	}
	
	/**
	 * Tries the point's own cell center first, then the eight surrounding centers in the same
	 * clockwise order as the mask bits, returning the first whose segment from the point crosses
	 * no wall; fixed order, not distance, picks among neighbors. If all nine are blocked the raw
	 * point is returned.
	 */
	public static Point2D findNearestReachableGridCenter(double spaceX, double spaceY, Collection<Line2D> walls) {
		for (int i = 0; i <= 8; i++) {
			boolean clear = true;
			Point2D centerSpace = null;
			switch (i) {
			case 0:	
				centerSpace = getGridCenter((int)spaceX, (int)spaceY);
				break;
			case 1:
				centerSpace = getGridCenter((int)spaceX-1, (int)spaceY-1);
				break;
			case 2:	
				centerSpace = getGridCenter((int)spaceX, (int)spaceY-1);
				break;
			case 3:
				centerSpace = getGridCenter((int)spaceX+1, (int)spaceY-1);
				break;
			case 4:	
				centerSpace = getGridCenter((int)spaceX+1, (int)spaceY);
				break;
			case 5:
				centerSpace = getGridCenter((int)spaceX+1, (int)spaceY+1);
				break;
			case 6:	
				centerSpace = getGridCenter((int)spaceX, (int)spaceY+1);
				break;
			case 7:
				centerSpace = getGridCenter((int)spaceX-1, (int)spaceY+1);
				break;
			case 8:
				centerSpace = getGridCenter((int)spaceX-1, (int)spaceY);
				break;
			}
			for (Line2D wall : walls) {
				// A point already on the center would give a zero-length segment, so the wall test
				// is skipped and the candidate counts as clear.
				if (centerSpace.distance(spaceX, spaceY) > 1e-5) {
					if (wall.intersectsLine(spaceX, spaceY, centerSpace.getX(), centerSpace.getY())) {
						clear = false;
						break;
					}
				}
			}
			if (clear)
				return centerSpace;
		}
		return new Point2D.Double(spaceX, spaceY);
	}

	/**
	 * g holds cost so far and f holds g plus the heuristic; cells never reached stay at
	 * Double.MAX_VALUE. The open set is a HashSet scanned linearly for the lowest f, so each
	 * expansion costs time proportional to its size.
	 */
	public static List<Point2D> astar(Point start, Point goal, int[][] neighbors) {
		double[][] g_cost = new double[100][100];
		double[][] f_cost = new double[100][100];		
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				f_cost[x][y] = Double.MAX_VALUE;
				g_cost[x][y] = Double.MAX_VALUE;
			}
		}
		
		Map<Point, Point> cameFrom = new HashMap<Point, Point>();		
		Set<Point> open_set = new HashSet<Point>();
		Set<Point> closed_set = new HashSet<Point>();

		open_set.add(start);
		g_cost[start.x][start.y] = 0;
		f_cost[start.x][start.y] = g_cost[start.x][start.y] + h_cost_estimate(neighbors, start, goal);

		while (!open_set.isEmpty()) {
			Point current = remove_min_point(f_cost, open_set);
			if (current.equals(goal)) {
				return reconstructPath(cameFrom, goal);
			}
			// The start is closed before any neighbor is relaxed, so it never gets a cameFrom
			// entry, which is what ends the backward walk in reconstructPath.
			closed_set.add(current);
			add_neighbors_astar(current, goal, open_set, closed_set, neighbors, g_cost, f_cost, cameFrom);
		}

		// Open set exhausted without reaching the goal cell.
		return null;
	}

	/**
	 * Follows parent links back from the goal, inserting each cell center at the front so the list
	 * runs start to goal; when start equals goal it holds one point.
	 */
	private static List<Point2D> reconstructPath(Map<Point,Point> cameFrom, Point goal) {
		List<Point2D> path = new LinkedList<>();
		path.add(0, getGridCenter(goal.x, goal.y));
		Point current = cameFrom.get(goal);
		while (current != null) {
			path.add(0, getGridCenter(current.x, current.y));
			current = cameFrom.get(current);			
		}
		return path;
	}

	/**
	 * Straight-line cell distance; every step costs at least its own length, so this never
	 * overestimates the remaining cost.
	 */
	public static double h_cost_estimate(int[][] neighbors, Point node, Point goal) {
		double dist = node.distance(goal);
		double wallPenalty = 0;
		return dist + wallPenalty;
	}
	
	public static double[][] BuildDMapFromCollector(double collectorX, double collectorY, int[][] neighbors) {
		return BuildDMapFromCollector(collectorX, collectorY, neighbors, false);
	}
	
	/**
	 * Cells unreachable from the collector keep Double.MAX_VALUE. Without wall cost a straight
	 * step adds 1 and a diagonal about 1.414. The collector coordinates must lie in [0, 100) or
	 * the array index fails.
	 */
	public static double[][] BuildDMapFromCollector(double collectorX, double collectorY, int[][] neighbors, boolean useWallCost) {
		double[][] dist = new double[100][100];
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				dist[x][y] = Double.MAX_VALUE;
			}
		}
		Set<Point> open_set = new HashSet<Point>();
		Set<Point> closed_set = new HashSet<Point>();
		Point collector = space2grid(collectorX, collectorY);
		open_set.add(collector);
		dist[collector.x][collector.y] = 0;
		while (!open_set.isEmpty()) {
			// Every open cell has already been given a finite cost, so remove_min_point always
			// finds one.
			Point current = remove_min_point(dist, open_set);
			closed_set.add(current);
			add_neighbors_dmap(current, open_set, closed_set, neighbors, dist, useWallCost);
		}
		return dist;
	}
	
	private static void add_neighbors_astar(Point current, Point goal, Set<Point> open_set, Set<Point> closed_set,	int[][] neighbors,
			double[][] g_cost, double[][] f_cost, Map<Point,Point> cameFrom) {
		int mask = neighbors[current.x][current.y];
		double d = g_cost[current.x][current.y];
		if ((mask & (1<<0)) > 0) {
			Point p = new Point(current.x-1,current.y-1);
			add_neighbor_astar(current, goal, open_set, closed_set, neighbors, g_cost, f_cost, cameFrom, d, p);
		}
		if ((mask & (1<<1)) > 0) {
			Point p = new Point(current.x,current.y-1);
			add_neighbor_astar(current, goal, open_set, closed_set, neighbors, g_cost, f_cost, cameFrom, d, p);
		}
		if ((mask & (1<<2)) > 0) {
			Point p = new Point(current.x+1,current.y-1);
			add_neighbor_astar(current, goal, open_set, closed_set, neighbors, g_cost, f_cost, cameFrom, d, p);
		}
		if ((mask & (1<<3)) > 0) {
			Point p = new Point(current.x+1,current.y);
			add_neighbor_astar(current, goal, open_set, closed_set, neighbors, g_cost, f_cost, cameFrom, d, p);
		}
		if ((mask & (1<<4)) > 0) {
			Point p = new Point(current.x+1,current.y+1);
			add_neighbor_astar(current, goal, open_set, closed_set, neighbors, g_cost, f_cost, cameFrom, d, p);
		}
		if ((mask & (1<<5)) > 0) {
			Point p = new Point(current.x,current.y+1);
			add_neighbor_astar(current, goal, open_set, closed_set, neighbors, g_cost, f_cost, cameFrom, d, p);
		}
		if ((mask & (1<<6)) > 0 ) {
			Point p = new Point(current.x-1,current.y+1);
			add_neighbor_astar(current, goal, open_set, closed_set, neighbors, g_cost, f_cost, cameFrom, d, p);
		}
		if ((mask & (1<<7)) > 0) {
			Point p = new Point(current.x-1,current.y);
			add_neighbor_astar(current, goal, open_set, closed_set, neighbors, g_cost, f_cost, cameFrom, d, p);
		}
	}

	public static void add_neighbor_astar(Point current, Point goal, Set<Point> open_set, Set<Point> closed_set, int[][] neighbors,
			double[][] g_cost, double[][] f_cost, Map<Point, Point> cameFrom, double d, Point p) {
		if (!closed_set.contains(p)) {
			// Step cost is move length plus the wall penalty of the cell entered, so paths hugging
			// walls cost more. cameFrom changes only when the cost improves, but the cell joins
			// the open set either way and the set drops duplicates.
			double new_g_cost = d + p.distance(current)	+ get_wall_cost(neighbors, p, WALL_MARGIN);
			if (g_cost[p.x][p.y] > new_g_cost) {
				g_cost[p.x][p.y] = new_g_cost;
				f_cost[p.x][p.y] = g_cost[p.x][p.y] + h_cost_estimate(neighbors, p, goal);
				if (cameFrom != null)
					cameFrom.put(p, current);
			}
			open_set.add(p);
		}
	}

	private static void add_neighbors_dmap(Point current, Set<Point> open_set, Set<Point> closed_set,	int[][] neighbors, double[][] cost, boolean useWallCost) {
		int mask = neighbors[current.x][current.y];
		double d = cost[current.x][current.y];
		if ((mask & (1<<0)) > 0) {
			Point p = new Point(current.x-1,current.y-1);
			add_neighbor_dmap(current, open_set, closed_set, cost, neighbors, d, p, useWallCost);
		}
		if ((mask & (1<<1)) > 0) {
			Point p = new Point(current.x,current.y-1);
			add_neighbor_dmap(current, open_set, closed_set, cost, neighbors, d, p, useWallCost);
		}
		if ((mask & (1<<2)) > 0) {
			Point p = new Point(current.x+1,current.y-1);
			add_neighbor_dmap(current, open_set, closed_set, cost, neighbors, d, p, useWallCost);
		}
		if ((mask & (1<<3)) > 0) {
			Point p = new Point(current.x+1,current.y);
			add_neighbor_dmap(current, open_set, closed_set, cost, neighbors, d, p, useWallCost);
		}
		if ((mask & (1<<4)) > 0) {
			Point p = new Point(current.x+1,current.y+1);
			add_neighbor_dmap(current, open_set, closed_set, cost, neighbors, d, p, useWallCost);
		}
		if ((mask & (1<<5)) > 0) {
			Point p = new Point(current.x,current.y+1);
			add_neighbor_dmap(current, open_set, closed_set, cost, neighbors, d, p, useWallCost);
		}
		if ((mask & (1<<6)) > 0 ) {
			Point p = new Point(current.x-1,current.y+1);
			add_neighbor_dmap(current, open_set, closed_set, cost, neighbors, d, p, useWallCost);
		}
		if ((mask & (1<<7)) > 0) {
			Point p = new Point(current.x-1,current.y);
			add_neighbor_dmap(current, open_set, closed_set, cost, neighbors, d, p, useWallCost);
		}
	}

	public static void add_neighbor_dmap(Point current, Set<Point> open_set, Set<Point> closed_set, double[][] cost, int[][] neighbors, double baseCost, Point p, boolean useWallCost) {
		if (!closed_set.contains(p)) {
			  // Same relaxation as the A* version but with no parent map, and the wall penalty
			  // only when useWallCost is set.
			  double newCost = baseCost + current.distance(p);
			  if (useWallCost) {
				  newCost += get_wall_cost(neighbors, p, WALL_MARGIN);
			  }
			  if (cost[p.x][p.y] > newCost) {
				  cost[p.x][p.y] = newCost;
			  }
			  open_set.add(p);
			}
	}	

	// Sums a penalty for every cell within the margin that has some blocked neighbor, weighted by closeness
	public static double get_wall_cost(int[][] neighbors, Point node, int margin) {
		double wall_cost = 0;
		// Window clipped to the grid. Any cell with a cleared bit counts, and border cells always
		// have their off-grid bits cleared, so cells near the grid edge pay a penalty even with no
		// walls.
		for (int x = Math.max(0, node.x-margin); x <= Math.min(99, node.x+margin); x++) {
		  for (int y = Math.max(0, node.y-margin); y <= Math.min(99, node.y+margin); y++) {
		    if (neighbors[x][y] < 255) {			  
		      double dx = node.x-x;
			  double dy = node.y-y;
		      // Weight falls with the square of one plus Manhattan distance: a blocked cell at
		      // (dx, dy) = (3, 3) adds 20/49, about 0.41.
		      wall_cost += WALL_COST / Math.pow((1 + Math.abs(dx) + Math.abs(dy)), 2);
		    }
		  }
		}
		return wall_cost;
	}

	/**
	 * Linear scan; among equal values the first in HashSet iteration order wins. With an empty
	 * set, or only Double.MAX_VALUE entries, it removes nothing and returns null.
	 */
	private static Point remove_min_point(double[][] dist, Set<Point> open_set) {
		double minDist = Double.MAX_VALUE;
		Point minPoint = null;
		Iterator<Point> iter = open_set.iterator();
		while (iter.hasNext()) {
			Point p = iter.next();
			double d = dist[p.x][p.y];
			if (d < minDist) {
				minDist = d;
				minPoint = p;
			}
		}
		open_set.remove(minPoint);
		return minPoint;
	}
}
