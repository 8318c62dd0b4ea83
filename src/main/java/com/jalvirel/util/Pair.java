/*
 * A mutable pair with public fields; it serializes only when both values are serializable.
 */
package com.jalvirel.util;

import java.io.Serializable;

public class Pair<F, S> implements Serializable {
	private static final long serialVersionUID = 1L;

	public F first;
	public S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
