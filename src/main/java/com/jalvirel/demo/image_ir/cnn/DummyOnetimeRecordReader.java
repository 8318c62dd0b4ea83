/*
 * Supplies exactly one record per split, with key and value both 0, so each map task calls map
 * once whatever the input holds. close has nothing to release.
 */
package com.jalvirel.demo.image_ir.cnn;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.input.InputSplit;
import com.jalvirel.mapreduce.input.RecordReader;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.LongWritable;

import java.io.IOException;

public class DummyOnetimeRecordReader extends RecordReader<LongWritable, LongWritable> {

	public DummyOnetimeRecordReader(DaemonContext daemonContext, JobContext jobContext, InputSplit inputSplit) {
		super(daemonContext, jobContext);
	}

	/**
	 * Set to false by the first nextKeyValue call, so every later call reports end of input.
	 */
	private boolean first = true;

	@Override
	public boolean nextKeyValue() throws IOException {
		if (first) {
			first = false;
			return true;
		}

		return false;
	}

	@Override
	public LongWritable getCurrentKey() {
		return new LongWritable(0);
	}

	@Override
	public LongWritable getCurrentValue() {
		return new LongWritable(0);
	}

	@Override
	public synchronized void close() throws IOException {
	}


}
