/*
 * Writes each record as one line of UTF-8 text built from the key's and value's toString.
 */
package com.jalvirel.mapreduce.output;

import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.NullWritable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The default writer: "key\tvalue\n", or "value\n" under a NullWritable key.
 */
public class TextRecordWriter extends RecordWriter<Object, Object> {
	private final OutputStream os;

	public TextRecordWriter(JobContext jobContext, OutputStream os) {
		super(jobContext);
		this.os = os;
	}

	@Override
	public void write(Object key, Object value) throws IOException {
		// Key 3 and value cat give "3\tcat\n"; a NullWritable key gives "cat\n". A null key is not
		// NullWritable and prints as "null".
		String line = key instanceof NullWritable ? value + "\n" : key + "\t" + value + "\n";
		os.write(line.getBytes(StandardCharsets.UTF_8));
	}
}
