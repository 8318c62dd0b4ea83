/*
 * Accumulates element-wise sums as Double values and converts a sum to the tuple's class only when
 * it is read.
 */
package com.jalvirel.util;

/**
 * A fixed number of numbers of one class, all zero at first; add sums into them element by
 * element.
 */
public class Tuple<T extends Number> {
	private final Class<T> cls;
	private final Number[] values;

	public Tuple(Class<T> cls, int size) {
		this.cls = cls;
		this.values = new Number[size];
		for (int i = 0; i < size; i++) {
			values[i] = 0.0;
		}
	}

	@SafeVarargs
	public final void add(T... addends) {
		for (int i = 0; i < addends.length; i++) {
			// Only the first addends.length sums change; more addends than the size throw
			// ArrayIndexOutOfBoundsException.
			values[i] = values[i].doubleValue() + addends[i].doubleValue();
		}
	}

	public void add(Tuple<T> that) {
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].doubleValue() + that.values[i].doubleValue();
		}
	}

	public T get(int index) {
		double value = values[index].doubleValue();
		Number ret;
		// Narrowing casts truncate toward zero: a sum of 2.7 reads as 2 for Integer or Long.
		if (cls == Long.class) ret = (long) value;
		else if (cls == Integer.class) ret = (int) value;
		else if (cls == Float.class) ret = (float) value;
		else ret = value;
		return cls.cast(ret);
	}
}
