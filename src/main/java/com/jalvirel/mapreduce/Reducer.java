/*
 * Base class for user reduce code, driven by TaskTracker.reduce with one instance, one setup and
 * one reduce call per distinct key.
 */
package com.jalvirel.mapreduce;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.output.RecordWriter;

import java.io.IOException;

/**
 * Turns all values of a key into output records. As a combiner it runs on each map host over that
 * host's map output; as the reducer, once on the job's host.
 */
public abstract class Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

	public class Context extends TaskContext<KEYOUT, VALUEOUT> {
		Context(JobContext jobContext, DaemonContext daemonContext, RecordWriter<Object, Object> writer) {
			super(jobContext, daemonContext, writer);
		}
	}

	protected void setup(Context context) throws IOException, InterruptedException {
	}

	/**
	 * values holds freshly deserialized objects for this key, in the order they came.
	 */
	protected abstract void reduce(KEYIN key, Iterable<VALUEIN> values, Context context) throws IOException, InterruptedException;
}
