/*
 * Base of Mapper.Context and Reducer.Context, whose constructors, like this one, are
 * package-private, so only code in this package builds them.
 */
package com.jalvirel.mapreduce;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.output.RecordWriter;

import java.io.IOException;

/**
 * What a mapper or reducer sees of its job and host; what it writes goes to the task's writer.
 */
public class TaskContext<KEYOUT, VALUEOUT> {
	private final JobContext jobContext;
	private final DaemonContext daemonContext;
	private final RecordWriter<Object, Object> writer;
	/**
	 * Package-private so TaskTracker.reduce can read it; it counts only writes whose writer call
	 * returned, since it is raised afterwards.
	 */
	int numWrites = 0;

	TaskContext(JobContext jobContext, DaemonContext daemonContext, RecordWriter<Object, Object> writer) {
		this.jobContext = jobContext;
		this.daemonContext = daemonContext;
		this.writer = writer;
	}

	public void write(KEYOUT key, VALUEOUT value) throws IOException {
		writer.write(key, value);
		numWrites++;
	}

	public Object getCacheObject(int index) {
		return jobContext.getCacheObject(index);
	}

	public DaemonContext getDaemonContext() {
		return daemonContext;
	}

	public <T> T get(String key, T defaultValue) {
		return jobContext.get(key, defaultValue);
	}
}
