/*
 * Template for a program run on the daemon. run stores the context first, then calls the three
 * steps in a fixed order, so each step may use daemonContext. onRunEtc does nothing unless
 * overridden.
 */
package com.jalvirel.mapreduce.job;

import com.jalvirel.base.DaemonContext;

/**
 * A demo the daemon runs: onRunEtc, onDistributeInput, then onStartJob, which starts its jobs.
 */
public abstract class JobRunner {
	protected final String simpleName;
	protected DaemonContext daemonContext;

	public JobRunner(String simpleName) {
		this.simpleName = simpleName;
	}

	public void run(DaemonContext daemonContext) {
		this.daemonContext = daemonContext;
		onRunEtc();
		onDistributeInput();
		onStartJob();
	}

	public void onRunEtc() {
	}

	public abstract void onDistributeInput();

	public abstract void onStartJob();
}
