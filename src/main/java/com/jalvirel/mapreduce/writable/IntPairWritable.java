/*
 * Two ints, written first then second at four bytes each and read back in the same order;
 * PrefixedImageRecordReader stores a block's two header ints in it.
 */
package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IntPairWritable implements Writable {
	private int first;
	private int second;

	public IntPairWritable() {
	}

	public IntPairWritable(int first, int second) {
		set(first, second);
	}

	public void set(int first, int second) {
		this.first = first;
		this.second = second;
	}

	public int getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(first);
		out.writeInt(second);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		first = in.readInt();
		second = in.readInt();
	}
}
