/*
 * One long, written as eight big-endian bytes by DataOutput.writeLong and shown as decimal text,
 * so TextRecordWriter prints it as a number.
 */
package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LongWritable implements Writable {
	private long value;

	public LongWritable() {
	}

	public LongWritable(long value) {
		this.value = value;
	}

	public void set(long value) {
		this.value = value;
	}

	public long get() {
		return value;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeLong(value);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		value = in.readLong();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
