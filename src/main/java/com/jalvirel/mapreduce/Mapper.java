/*
 * Base class for user map code; TaskTracker passes map the record reader's current key and value,
 * which a reader such as LineRecordReader reuses between calls.
 */
package com.jalvirel.mapreduce;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.output.RecordWriter;

import java.io.IOException;

/**
 * Turns each record of a split into output records. One instance serves one map task: setup
 * once, then map for every record of the task's splits.
 */
public abstract class Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

	/**
	 * An inner class, so it is created through a mapper instance, as mapper.new Context.
	 */
	public class Context extends TaskContext<KEYOUT, VALUEOUT> {
		Context(JobContext jobContext, DaemonContext daemonContext, RecordWriter<Object, Object> writer) {
			super(jobContext, daemonContext, writer);
		}
	}

	protected void setup(Context context) throws IOException, InterruptedException {
	}

	protected abstract void map(KEYIN key, VALUEIN value, Context context) throws IOException, InterruptedException;
}
