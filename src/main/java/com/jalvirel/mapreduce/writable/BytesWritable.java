/*
 * A byte array written as a four-byte length followed by the bytes, and read back from the same
 * layout.
 */
package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class BytesWritable implements Writable {
	private byte[] bytes = new byte[0];

	public BytesWritable() {
	}

	/**
	 * Keeps a copy of the given range.
	 */
	public void set(byte[] data, int offset, int length) {
		// The copy detaches the value from data, so the caller may reuse its buffer; getBytes
		// returns the held copy itself.
		bytes = Arrays.copyOfRange(data, offset, offset + length);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getLength() {
		return bytes.length;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// Replaces the array, so the length always matches the one just read.
		bytes = new byte[in.readInt()];
		in.readFully(bytes);
	}
}
