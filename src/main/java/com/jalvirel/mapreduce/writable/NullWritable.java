/*
 * Writes and reads no bytes and prints as an empty string. get returns one shared instance, but
 * TextRecordWriter tests by type, so any instance drops the key.
 */
package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * A key that carries nothing; text output writes only the value beside it.
 */
public class NullWritable implements Writable {
	private static final NullWritable instance = new NullWritable();

	public NullWritable() {
	}

	public static NullWritable get() {
		return instance;
	}

	@Override
	public void write(DataOutput out) {
	}

	@Override
	public void readFields(DataInput in) {
	}

	@Override
	public String toString() {
		return "";
	}
}
