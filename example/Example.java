import com.rensanex.meam620.AStarUtils;
import com.rensanex.meam620.GridPlanner;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Does the callers' part: MATLAB's for AStarUtils, the robot program's for GridPlanner.
public class Example {

	public static void main(String[] args) {
		// 3-D: a 10 x 10 x 1 grid of unit cells with a wall at x = 5 from y = 0 up to y = 7
		double[] bounds = { 0., 0., 0., 10., 10., 1. };
		double[] res = { 1., 1., 1. };
		double[][][] og = new double[10][10][1];
		for (int y = 0; y < 8; y++) {
			og[5][y][0] = 1.;
		}
		double[][] path = AStarUtils.astar(og, res, bounds, new double[] { 1., 1., .5 }, new double[] { 9., 1., .5 });
		System.out.println("3-D path (x y z):");
		for (double[] row : path) {
			System.out.println(row[0] + " " + row[1] + " " + row[2]);
		}

		// 2-D: a wall across the 100 x 100 field from (50, 0) up to (50, 80)
		Set<Line2D> walls = new HashSet<Line2D>();
		walls.add(new Line2D.Double(50, 0, 50, 80));
		int[][] masks = GridPlanner.getReachableNeighbors(walls);
		List<Point2D> path2 = GridPlanner.astar(40, 40, 60, 40, masks, walls);
		System.out.println("2-D path (x y):");
		for (Point2D p : path2) {
			System.out.println(p.getX() + " " + p.getY());
		}
		double[][] dmap = GridPlanner.BuildDMapFromCollector(40, 40, masks);
		double[][] dmapWall = GridPlanner.BuildDMapFromCollector(40, 40, masks, true);
		System.out.println("distance from (40, 40) to the cell of (60, 40): " + dmap[60][40]);
		System.out.println("with wall cost: " + dmapWall[60][40]);
	}
}
