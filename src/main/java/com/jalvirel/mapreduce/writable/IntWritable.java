/*
 * One int, written as four big-endian bytes by DataOutput.writeInt and shown as decimal text, so
 * TextRecordWriter prints it as a number.
 */
package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IntWritable implements Writable {
	private int value;

	public IntWritable() {
	}

	public IntWritable(int value) {
		this.value = value;
	}

	public void set(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(value);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		value = in.readInt();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
