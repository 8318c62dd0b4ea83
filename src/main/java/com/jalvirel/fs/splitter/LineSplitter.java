package com.jalvirel.fs.splitter;

import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Lfs;

/**
 * Cuts only after a line end, so that every split holds whole lines.
 */
public class LineSplitter extends Splitter {
	private final byte[] data;

	public LineSplitter(LPath lPath, int numDevices, int numSlotsPerDevice) {
		super(numDevices * numSlotsPerDevice);
		this.data = Lfs.get().read(lPath);
		cutAtBoundaries(data, (bytes, prevCut, cut) -> cut == 0 || bytes[cut - 1] == '\n');
	}

	@Override
	public byte[] getData() {
		return data;
	}
}
