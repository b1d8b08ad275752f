/*
 * Checks that Node3 compares by its three coordinates and that its hashCode agrees with equals.
 */
package com.rensanex.meam620.test;

import com.rensanex.meam620.Node3;

import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

import org.junit.Test;

public class Node3Test {

	@Test
	public void testNode3Equals() {
		final Node3 n1 = new Node3(1, 3, 5);
		final Node3 n2 = new Node3(1, 3, 5);
		final Node3 n3 = new Node3(2, 3, 3);

		Assert.assertEquals(n1, n2);
		Assert.assertTrue(n2.equals(n1));
		Assert.assertFalse(n1.equals(n3));
	}
	
	@Test
	public void testNode3SetContains() {
		final Set<Node3> set = new HashSet<Node3>();
		
		final Node3 n1 = new Node3(1, 3, 5);
		final Node3 n2 = new Node3(1, 3, 5);
		final Node3 n3 = new Node3(2, 3, 3);
		
		set.add(n1);
		Assert.assertTrue(set.contains(n1));
		// n2 is a distinct object, so this passes only if equal nodes hash alike.
		Assert.assertTrue(set.contains(n2));
		Assert.assertFalse(set.contains(n3));
	}

}
