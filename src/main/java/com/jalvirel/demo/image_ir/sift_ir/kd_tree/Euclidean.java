/*
 * Squared-distance helper for the kd-tree code.
 */
package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

public class Euclidean {
	/**
	 * Squared Euclidean distance of two points of the same dimension.
	 */
	public static float sqrDist(float[] a, float[] b) {
		float sum = 0;
		// b needs at least a.length values.
		for (int i = 0; i < a.length; i++) {
			float diff = a[i] - b[i];
			sum += diff * diff;
		}
		return sum;
	}
}
