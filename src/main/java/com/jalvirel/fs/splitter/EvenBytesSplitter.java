/*
 * Cuts bytes, read from a local file or given directly, into numDevices times numSlotsPerDevice
 * splits; every position is a boundary, so 10 bytes in 3 splits cut at 0, 3, 6, 10.
 */
package com.jalvirel.fs.splitter;

import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Lfs;

/**
 * Cuts into splits of equal size, the last taking the remainder.
 */
public class EvenBytesSplitter extends Splitter {
	private final byte[] data;

	public EvenBytesSplitter(LPath lPath, int numDevices, int numSlotsPerDevice) {
		this(Lfs.get().read(lPath), numDevices, numSlotsPerDevice);
	}

	public EvenBytesSplitter(byte[] data, int numDevices, int numSlotsPerDevice) {
		super(numDevices * numSlotsPerDevice);
		this.data = data;
		cutAtBoundaries(data, position -> position);
	}

	@Override
	public byte[] getData() {
		return data;
	}
}
