/*
 * JUnit checks for AStarUtils. They cover conversion between continuous space and grid indices,
 * including clamping at the bounds. They also run astar on an empty grid, a walled grid, a
 * single-cell trip and a map loaded from a MATLAB file. Path tests check the returned endpoints
 * and, for the loaded map, that summed segment lengths stay under a bound; private helpers load
 * the map and measure paths.
 */
package com.rensanex.meam620.test;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;
import com.rensanex.meam620.AStarUtils;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;

import org.junit.Test;

public class AStarTest {
	
	@Test
	public void testReturnPiN() {
		// returnPiN is pinned only at two inputs: 0 must give 0 and 1 must give π.
		double pi = AStarUtils.returnPiN(0);
		Assert.assertEquals(0., pi);
		pi = AStarUtils.returnPiN(1);
		Assert.assertEquals(Math.PI, pi);
	}
	
	@Test
	public void testAStarBlankMap() {
		// Bounds are ordered xmin, ymin, zmin, xmax, ymax, zmax, as the grid sizing below shows by
		// subtracting index 0 from 3, 1 from 4 and 2 from 5.
		double[] bounds = { 0., 0., 0., 10., 10., 3. };
		double xy_res = 0.1;
		double z_res = 1.;
		double[] res = { xy_res, xy_res, z_res };
		double[] start = { 1., 1., 1. };
		double[] stop = {2., 2., 2. };
		// One cell per resolution step on each axis; a new Java array is all zeros, so a route
		// through empty space is expected.
		double[][][] og = new double[(int) ((bounds[3] - bounds[0]) / xy_res)][(int) ((bounds[4] - bounds[1]) / xy_res)][(int) ((bounds[5]
				- bounds[2]) / z_res)];
		double[][] path = AStarUtils.astar(og, res, bounds, start, stop);
		int lastI = path.length - 1;
		Assert.assertEquals(3, path[0].length);
		// The path must begin at the exact start point and end at the exact goal, not at the
		// centers of their cells.
		Assert.assertEquals(start[0], path[0][0]);
		Assert.assertEquals(start[1], path[0][1]);
		Assert.assertEquals(start[2], path[0][2]);
		Assert.assertEquals(stop[0], path[lastI][0]);
		Assert.assertEquals(stop[1], path[lastI][1]);
		Assert.assertEquals(stop[2], path[lastI][2]);
	}
	
	@Test
	public void testSpace2Grid() {
		// With x resolution 0.1, x 2.3 is expected in cell 22 and y 1.5 in cell 15; z 2.0 with
		// resolution 1 is in cell 2.
		final int[] gridI = AStarUtils.space2grid(new double[]{2.3, 1.5, 2.0}, new double[]{ 0., 0., 0., 10., 10., 3. }, new double[]{0.1, 0.1, 1.}, new int[]{ 100, 100, 3 });
		Assert.assertEquals(22, gridI[0]);
		Assert.assertEquals(15, gridI[1]);
		Assert.assertEquals(2, gridI[2]);
	}
	
	@Test
	public void testSpace2GridClamps() {
		final double[] bounds = { 0., 0., 0., 10., 10., 3. };
		final double[] res = { 0.1, 0.1, 1. };
		final int[] gridSize = { 100, 100, 3 };
		// Points outside the bounds are clamped: x 12 lands in the last cell, 99, of a 100-cell
		// axis, and x -2 in cell 0.
		Assert.assertEquals(99, AStarUtils.space2grid(new double[]{12., 5., 1.}, bounds, res, gridSize)[0]);
		Assert.assertEquals(0, AStarUtils.space2grid(new double[]{-2., 5., 1.}, bounds, res, gridSize)[0]);
	}
	
	@Test
	public void testAStarNoRoute() {
		final double[][][] og = new double[10][10][1];
		// A wall across the whole grid at x = 5 cuts the goal off.
		for(int y = 0; y < 10; ++y) {
			og[5][y][0] = 1.;
		}
		// Start and goal fall in cells x 1 and x 9 of the single z layer, on opposite sides of the
		// wall, so astar must return null instead of a path.
		Assert.assertNull(AStarUtils.astar(og, new double[]{1., 1., 1.}, new double[]{ 0., 0., 0., 10., 10., 1. }, new double[]{1., 1., .5}, new double[]{9., 1., .5}));
	}
	
	@Test
	public void testAStarStartAndGoalInOneCell() {
		final double[] start = { 2.2, 3.3, .4 };
		final double[] stop = { 2.7, 3.6, .6 };
		final double[][] path = AStarUtils.astar(new double[10][10][1], new double[]{1., 1., 1.}, new double[]{ 0., 0., 0., 10., 10., 1. }, start, stop);
		// Both points fall in cell (2, 3, 0) of a 1-unit grid, so the path is start, that cell's
		// center (2.5, 3.5, .5), then stop: interior points are cell centers.
		Assert.assertEquals(3, path.length);
		Assert.assertEquals(start[0], path[0][0]);
		Assert.assertEquals(2.5, path[1][0]);
		Assert.assertEquals(3.5, path[1][1]);
		Assert.assertEquals(.5, path[1][2]);
		Assert.assertEquals(stop[0], path[2][0]);
	}
	
	@Test
	public void testGrid2Space() {
		// Index (0, 0, 0) maps to the center of the first cell, half of each resolution above the
		// lower bounds: 0.05, 0.05, 0.5.
		final double[] space = AStarUtils.grid2space(new int[3], new double[]{ 0., 0., 0., 10., 10., 3. }, new double[]{0.1, 0.1, 1.}, new int[]{ 100, 100, 3 });
		Assert.assertEquals(0.05, space[0]);
		Assert.assertEquals(0.05, space[1]);
		Assert.assertEquals(0.5, space[2]);
	}
	
	@Test
	public void testAStarMap4() {
		// z runs from 1 to 3, so with z resolution 1 the bounds give two layers; start and goal
		// both sit at z 1.5 in the lower one.
		final double[] bounds = { 0., 0., 1., 10., 10., 3. };
		final double xy_res = 0.1;
		final double z_res = 1.;
		final double[] res = { xy_res, xy_res, z_res };
		final double[] start = { 1., 5., 1.5 };
		final double[] stop = { 9., 7., 1.5 };
		final double[][][] og = loadmap("/map4.mat");
		final double[][] path = AStarUtils.astar(og, res, bounds, start, stop);
		final int lastI = path.length - 1;
		Assert.assertEquals(3, path[0].length);
		Assert.assertEquals(start[0], path[0][0]);
		Assert.assertEquals(start[1], path[0][1]);
		Assert.assertEquals(start[2], path[0][2]);
		Assert.assertEquals(stop[0], path[lastI][0]);
		Assert.assertEquals(stop[1], path[lastI][1]);
		Assert.assertEquals(stop[2], path[lastI][2]);
	}
	
	@Test
	public void testAStarMap4Dist() {
		final double[] bounds = { 0., 0., 1., 10., 10., 3. };
		final double xy_res = 0.1;
		final double z_res = 1.;
		final double[] res = { xy_res, xy_res, z_res };
		final double[] start = { 1., 5., 1.5 };
		final double[] stop = { 9., 7., 1.5 };
		final double[][][] og = loadmap("/map4.mat");
		final double[][] path = AStarUtils.astar(og, res, bounds, start, stop);
		final double length = pathLength(path);
		// The straight line from start to goal is sqrt(8² + 2²) ≈ 8.25, so the limit of 13 allows
		// detours around obstacles but rejects long wandering paths.
		Assert.assertTrue("Length: " + length, length < 13.);
	}
	
	/**
	 * Sums the Euclidean lengths of consecutive segments; a path of zero or one point gives 0.
	 */
	private double pathLength(final double[][] path) {
		double dist = 0;
		for(int i = 0; i < path.length - 1; ++i) {
			final double dx = path[i+1][0] - path[i][0];
			final double dy = path[i+1][1] - path[i][1];
			final double dz = path[i+1][2] - path[i][2];
			final double delDist = Math.sqrt(dx*dx+dy*dy+dz*dz);
			dist += delDist;
		}
		return dist;
	}
	
	private double[][][] loadmap(final String fileName) {
		// The path is relative to the working directory, so the test must run from the project
		// root.
		final File map = new File("src/test/resources" + fileName);
		MatFileReader mfr = null;
		try {
			mfr = new MatFileReader(map);
		} catch (final IOException e) {
			throw new RuntimeException("Cannot read " + map, e);
		}
		// The MAT file must hold a double array named og; any other type fails the cast.
		final MLDouble og = (MLDouble) mfr.getMLArray("og");
		final int[] dims = og.getDimensions();
		// Copies into a Java x-y-z array, reading MLDouble's single column-major sequence element
		// by element.
		final double[][][] ogArray = new double[dims[0]][dims[1]][dims[2]];
		for(int x = 0; x < dims[0]; ++x) {
			for(int y = 0; y < dims[1]; ++y) {
				for(int z = 0; z < dims[2]; ++z) {
					ogArray[x][y][z] = og.get(toLinearIndex(dims,x,y,z));
				}
			}
		}
		return ogArray;
	}
	
	// Column-major (MATLAB) linear index of (x, y, z)
	private int toLinearIndex(final int[] dims, final int x, final int y, final int z) {
		// For dims {100, 100, 2}, (1, 2, 1) gives 1 + 100 * (2 + 100 * 1) = 10201.
		return x + dims[0] * (y + dims[1] * z);
	}
	

}
