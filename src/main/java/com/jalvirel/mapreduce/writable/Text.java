/*
 * A string written as its UTF-8 byte count, four bytes, then the bytes; readFields reads the count
 * and decodes the bytes back. For example, "hé" writes length 3, then 3 bytes.
 */
package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Text implements Writable {
	private String value = "";

	public Text() {
	}

	public Text(String value) {
		this.value = value;
	}

	public void set(String value) {
		this.value = value;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		byte[] bytes = value.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		value = new String(bytes, "UTF-8");
	}

	@Override
	public String toString() {
		return value;
	}
}
