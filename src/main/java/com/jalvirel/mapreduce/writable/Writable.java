/*
 * Lets map output keys and values be turned into bytes and back.
 */
package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A key or value that map output carries between hosts. Implementations have a no-argument
 * constructor, and readFields reads what write wrote.
 */
public interface Writable {
	void write(DataOutput out) throws IOException;

	void readFields(DataInput in) throws IOException;
}
