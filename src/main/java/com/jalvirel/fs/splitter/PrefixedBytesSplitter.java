/*
 * Each cut walks the size-prefixed records from the start of the data. Example: three records of 4
 * + 6 bytes in 2 splits: share 15 walks 0, 10, 20, so the cut falls at 20.
 */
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
		cutAtBoundaries(data, position -> {
			// the end of the first record that ends at or after position
			int offset = 0;
			while (offset < position) {
				offset += 4 + ByteUtil.bytesToInt(Arrays.copyOfRange(data, offset, offset + 4));
			}
			return offset;
		});
	}

	@Override
	public byte[] getData() {
		return data;
	}
}
