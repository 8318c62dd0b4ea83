/*
 * Moves each even share forward until the byte before it is '\n', leaving 0 and the data's end
 * alone. Example: "ab\ncd\n" in 2 splits: share 3 already follows a '\n', so the cut stays at 3.
 */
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
		cutAtBoundaries(data, position -> {
			while (position > 0 && position < data.length && data[position - 1] != '\n') position++;
			return position;
		});
	}

	@Override
	public byte[] getData() {
		return data;
	}
}
