/*
 * A subclass fills byteCuts by calling cutAtBoundaries with its boundary rule, and DWriter then
 * reads getData and getByteCuts.
 */
package com.jalvirel.fs.splitter;

import java.util.function.IntUnaryOperator;

/**
 * Cuts data into numSplits splits: split k runs from byteCuts[k] to byteCuts[k + 1], with
 * byteCuts[0] = 0 and the last cut at the data's end. Subclasses are built with (source,
 * numDevices, numSlotsPerDevice).
 */
public abstract class Splitter {
	protected int[] byteCuts;

	public Splitter(int numSplits) {
		this.byteCuts = new int[numSplits + 1];
	}

	public abstract byte[] getData();

	public int[] getByteCuts() {
		return byteCuts;
	}

	/**
	 * Cuts as near to equal sizes as the data allows: each cut at the first boundary at or after
	 * its even share.
	 */
	protected void cutAtBoundaries(byte[] data, IntUnaryOperator boundaryAtOrAfter) {
		int numSplits = byteCuts.length - 1;
		for (int k = 1; k < numSplits; k++) {
			// The long product keeps data.length * k from overflowing int; max keeps cuts
			// non-decreasing, so a split may be empty but never negative. Example: 10 bytes in 4
			// splits give shares 2, 5, 7.
			int evenShare = (int) ((long) data.length * k / numSplits);
			byteCuts[k] = Math.max(byteCuts[k - 1], boundaryAtOrAfter.applyAsInt(evenShare));
		}
		byteCuts[numSplits] = data.length;
	}
}
