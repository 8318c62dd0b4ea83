/*
 * Loads the whole split into memory when built and hands the mapper the same key and value objects
 * on every call, which is why map output is serialized at write.
 */
package com.jalvirel.mapreduce.input;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.fs.Lfs;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.LongWritable;
import com.jalvirel.mapreduce.writable.Text;

import java.nio.charset.StandardCharsets;

/**
 * The default reader: each line, without its line end, under its byte offset in the split.
 */
public class LineRecordReader extends RecordReader<LongWritable, Text> {
	private final byte[] data;
	private int offset = 0;
	private final LongWritable key = new LongWritable();
	private final Text value = new Text();

	public LineRecordReader(DaemonContext daemonContext, JobContext jobContext, InputSplit inputSplit) {
		super(daemonContext, jobContext);
		this.data = Lfs.get().read(inputSplit.finalAccessPath);
	}

	@Override
	public boolean nextKeyValue() {
		if (offset >= data.length) return false;
		int end = offset;
		while (end < data.length && data[end] != '\n') end++;
		key.set(offset);
		value.set(new String(data, offset, end - offset, StandardCharsets.UTF_8));
		// Skips the '\n'; a last line without one sets offset past the end, so the next call
		// returns false. Example: "ab\ncd" gives (0, "ab") then (3, "cd"), and a trailing '\n'
		// adds no empty record.
		offset = end + 1;
		return true;
	}

	@Override
	public LongWritable getCurrentKey() {
		return key;
	}

	@Override
	public Text getCurrentValue() {
		return value;
	}

	@Override
	public void close() {
	}
}
