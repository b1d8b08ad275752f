package com.rensanex.meam620.test;

import com.rensanex.meam620.GridPlanner;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.junit.Test;

public class GridPlannerTest {

	private static final Line2D WALL = new Line2D.Double(50, 20, 50, 80);

	// A closed box of walls around the cells 21..29 in x and y
	private static Set<Line2D> box() {
		final Set<Line2D> walls = new HashSet<Line2D>();
		walls.add(new Line2D.Double(20, 20, 30, 20));
		walls.add(new Line2D.Double(30, 20, 30, 30));
		walls.add(new Line2D.Double(30, 30, 20, 30));
		walls.add(new Line2D.Double(20, 30, 20, 20));
		return walls;
	}

	@Test
	public void testReachableNeighbors() {
		final Set<Line2D> walls = new HashSet<Line2D>();
		walls.add(WALL);
		final int[][] masks = GridPlanner.getReachableNeighbors(walls);
		// Cell (49,50) cannot step +x across the wall, and cell (50,50) cannot step -x back.
		Assert.assertEquals(0, masks[49][50] & (1 << 3));
		Assert.assertEquals(0, masks[50][50] & (1 << 7));
		Assert.assertEquals(0xFF, masks[10][10]);
		// The corner keeps only +x, +x+y and +y.
		Assert.assertEquals((1 << 3) | (1 << 4) | (1 << 5), masks[0][0]);
	}

	@Test
	public void testCleanMask() {
		// Direction 0 has both neighbours (7 and 1) blocked and is dropped; 2 and 3 keep each other.
		Assert.assertEquals((1 << 2) | (1 << 3), GridPlanner.clean_mask((1 << 0) | (1 << 2) | (1 << 3)));
	}

	@Test
	public void testCleanupDeadEnds() {
		final int[][] masks = new int[100][100];
		for (int[] column : masks) {
			Arrays.fill(column, 0xFF);
		}
		// A move blocked one way, (10,10) to (11,10), is blocked back too.
		masks[10][10] &= ~(1 << 3);
		GridPlanner.cleanup_dead_ends(masks);
		Assert.assertEquals(0xFF & ~(1 << 7), masks[11][10]);
	}

	@Test
	public void testNearestReachableCenterAvoidsWall() {
		final Set<Line2D> walls = new HashSet<Line2D>();
		walls.add(new Line2D.Double(49.7, 40, 49.7, 60));
		// The own cell's centre (49.5, 50.5) is behind the wall, so the first clear neighbour, (+1,-1), is taken.
		Assert.assertEquals(new Point2D.Double(50.5, 49.5), GridPlanner.findNearestReachableGridCenter(49.9, 50.2, walls));
	}

	@Test
	public void testAStarAroundWall() {
		final Set<Line2D> walls = new HashSet<Line2D>();
		walls.add(WALL);
		final List<Point2D> path = GridPlanner.astar(40.3, 50.2, 60.7, 50.4, GridPlanner.getReachableNeighbors(walls), walls);
		Assert.assertEquals(new Point2D.Double(40.5, 50.5), path.get(0));
		Assert.assertEquals(new Point2D.Double(60.5, 50.5), path.get(path.size() - 1));
		for (int i = 0; i < path.size() - 1; ++i) {
			Assert.assertFalse("step " + i, WALL.intersectsLine(path.get(i).getX(), path.get(i).getY(), path.get(i + 1).getX(), path.get(i + 1).getY()));
		}
	}

	@Test
	public void testAStarGoalShutIn() {
		final Set<Line2D> walls = box();
		Assert.assertNull(GridPlanner.astar(5.5, 5.5, 25.5, 25.5, GridPlanner.getReachableNeighbors(walls), walls));
	}

	@Test
	public void testDMapEmptyField() {
		final double[][] dist = GridPlanner.BuildDMapFromCollector(50.5, 50.5, GridPlanner.getReachableNeighbors(new HashSet<Line2D>()));
		Assert.assertEquals(0., dist[50][50], 1e-12);
		Assert.assertEquals(1., dist[51][50], 1e-12);
		Assert.assertEquals(Math.sqrt(2), dist[51][51], 1e-12);
	}

	@Test
	public void testDMapWallCostAndShutOff() {
		final int[][] masks = GridPlanner.getReachableNeighbors(box());
		final double[][] plain = GridPlanner.BuildDMapFromCollector(50.5, 50.5, masks);
		final double[][] withWallCost = GridPlanner.BuildDMapFromCollector(50.5, 50.5, masks, true);
		Assert.assertTrue(withWallCost[31][25] > plain[31][25]);
		Assert.assertEquals(Double.MAX_VALUE, plain[25][25]);
		Assert.assertEquals(Double.MAX_VALUE, withWallCost[25][25]);
	}

}
