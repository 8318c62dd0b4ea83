package com.jalvirel.fs.splitter;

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
	 * Cuts as near to equal sizes as the boundary test allows: each cut moves forward to the
	 * first boundary at or after its even share.
	 */
	protected void cutAtBoundaries(byte[] data, Boundary boundary) {
		int numSplits = byteCuts.length - 1;
		for (int k = 1; k < numSplits; k++) {
			int cut = Math.max(byteCuts[k - 1], (int) ((long) data.length * k / numSplits));
			while (cut < data.length && !boundary.isAt(data, byteCuts[k - 1], cut)) {
				cut++;
			}
			byteCuts[k] = cut;
		}
		byteCuts[numSplits] = data.length;
	}

	protected interface Boundary {
		/**
		 * Whether a split may end at cut, the previous one having ended at prevCut.
		 */
		boolean isAt(byte[] data, int prevCut, int cut);
	}
}
