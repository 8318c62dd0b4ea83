package com.jalvirel.demo.image_ir.cnn;

import com.jalvirel.mapreduce.writable.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Raw bytes as a value, such as quantised weights; UnsafeTextWriter writes them as they are.
 */
public class UnsafeText implements Writable {
	private byte[] bytes = new byte[0];

	public UnsafeText() {
	}

	public UnsafeText(byte[] bytes) {
		this.bytes = bytes;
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
		bytes = new byte[in.readInt()];
		in.readFully(bytes);
	}
}
