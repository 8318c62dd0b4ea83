/*
 * Holds one image's descriptors as a list of float arrays with a fixed dimension count; the object
 * is iterable, serialisable and compared by value.
 */
package com.jalvirel.demo.image_ir;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The descriptors of one image, each of numDimensions values.
 */
public class Feature implements Serializable, Iterable<float[]> {
	private static final long serialVersionUID = 1L;

	private final int numDimensions;
	private final ArrayList<float[]> descriptors = new ArrayList<float[]>();

	public Feature(int numDimensions) {
		// add does not check a descriptor's length against this count.
		this.numDimensions = numDimensions;
	}

	public Feature(float[] descriptor) {
		this(descriptor.length);
		add(descriptor);
	}

	public void add(float[] descriptor) {
		descriptors.add(descriptor);
	}

	public float[] get(int index) {
		return descriptors.get(index);
	}

	public void set(int index, float[] descriptor) {
		descriptors.set(index, descriptor);
	}

	public int size() {
		return descriptors.size();
	}

	public int getNumDimensions() {
		return numDimensions;
	}

	@Override
	public Iterator<float[]> iterator() {
		return descriptors.iterator();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Feature)) return false;
		Feature that = (Feature) o;
		// Two features are equal only with the same dimension count, the same number of
		// descriptors, and each descriptor equal by value in the same order.
		if (numDimensions != that.numDimensions || size() != that.size()) return false;
		for (int i = 0; i < size(); i++) {
			if (!Arrays.equals(get(i), that.get(i))) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses only values that equals also compares, so equal features hash alike; 3 descriptors
		// of 128 dimensions give 128 * 31 + 3 = 3971.
		return numDimensions * 31 + size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (float[] descriptor : descriptors) {
			// Writes one line per descriptor.
			sb.append(Arrays.toString(descriptor)).append("\n");
		}
		return sb.toString();
	}
}
