/*
 * Base for the readers a map task pulls records from. Call nextKeyValue until it returns false,
 * read getCurrentKey and getCurrentValue after each true, then call close.
 */
package com.jalvirel.mapreduce.input;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;

import java.io.IOException;

/**
 * Reads the records of one split. Subclasses are built with (DaemonContext, JobContext,
 * InputSplit).
 */
public abstract class RecordReader<KEY, VALUE> {
	protected final DaemonContext daemonContext;
	protected final JobContext jobContext;

	public RecordReader(DaemonContext daemonContext, JobContext jobContext) {
		this.daemonContext = daemonContext;
		this.jobContext = jobContext;
	}

	public abstract boolean nextKeyValue() throws IOException;

	public abstract KEY getCurrentKey();

	public abstract VALUE getCurrentValue();

	public abstract void close() throws IOException;
}
