/*
 * Base for record writers. Job builds one by reflection with its JobContext and an in-memory
 * stream, and hands it to the reduce step.
 */
package com.jalvirel.mapreduce.output;

import com.jalvirel.mapreduce.job.JobContext;

import java.io.IOException;

/**
 * Where a task's records go. Writers of job output are built with (JobContext, OutputStream).
 */
public abstract class RecordWriter<KEY, VALUE> {
	protected final JobContext jobContext;

	public RecordWriter(JobContext jobContext) {
		this.jobContext = jobContext;
	}

	public abstract void write(KEY key, VALUE value) throws IOException;
}
