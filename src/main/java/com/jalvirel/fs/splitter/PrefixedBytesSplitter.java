package com.jalvirel.fs.splitter;

import com.jalvirel.util.ByteUtil;

import java.util.Arrays;

/**
 * Cuts only between records of [int size][size bytes], so that every split holds whole records.
 */
public class PrefixedBytesSplitter extends Splitter {
	private final byte[] data;

	public PrefixedBytesSplitter(byte[] data, int numDevices, int numSlotsPerDevice) {
		super(numDevices * numSlotsPerDevice);
		this.data = data;
		cutAtBoundaries(data, (bytes, prevCut, cut) -> {
			// walk the records from the previous cut: a boundary is where one ends
			int offset = prevCut;
			while (offset < cut) {
				offset += 4 + ByteUtil.bytesToInt(Arrays.copyOfRange(bytes, offset, offset + 4));
			}
			return offset == cut;
		});
	}

	@Override
	public byte[] getData() {
		return data;
	}
}
