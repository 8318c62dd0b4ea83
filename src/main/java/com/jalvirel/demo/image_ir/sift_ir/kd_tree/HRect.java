/*
 * Axis-aligned box in n dimensions, given by its two corner points, used by the kd-tree search.
 */
package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

import java.io.Serializable;

/*
 * hyper rectangle between the points min and max
 */
class HRect implements Serializable {
	private static final long serialVersionUID = 1L;

	public HPoint min;
	public HPoint max;

	private HRect(HPoint min, HPoint max) {
		this.min = min;
		this.max = max;
	}

	/*
	 * the whole space of n dimensions
	 */
	static HRect infiniteHRect(int n) {
		HPoint min = new HPoint(n);
		HPoint max = new HPoint(n);
		// Every bound is set to infinity, so the box covers every point.
		for (int i = 0; i < n; i++) {
			min.coord[i] = Float.NEGATIVE_INFINITY;
			max.coord[i] = Float.POSITIVE_INFINITY;
		}
		return new HRect(min, max);
	}

	@Override
	protected HRect clone() {
		return new HRect(min.clone(), max.clone());
	}

	/*
	 * the point of this rectangle that is closest to t
	 */
	float[] closest(float[] t) {
		float[] p = new float[t.length];
		for (int i = 0; i < t.length; i++) {
			// Clamps each coordinate into [min, max]: with min 0 and max 10, the values -3, 5 and
			// 12 become 0, 5 and 10. In the infinite box, t is returned unchanged.
			p[i] = Math.max(min.coord[i], Math.min(max.coord[i], t[i]));
		}
		return p;
	}
}
