/*
 * Counters a Job fills in as it runs and hands to its listener. They are written only on the Job's
 * thread, one iteration at a time.
 */
package com.jalvirel.mapreduce.job.status;

/**
 * Counts and times of a job so far.
 */
public class JobStatus {
	public final String jobName;
	public final long millisStart = System.currentTimeMillis();
	public int numIterations;
	public int numSplits;
	public long numMapInputRecords;
	public long numMapOutputRecords;
	public long numOutputRecords;

	public JobStatus(String jobName) {
		this.jobName = jobName;
	}

	public String getJobSummary() {
		// Elapsed time runs from when this status was made, which Job does when its run starts, up
		// to this call.
		return "job " + jobName + " : " + numIterations + " iterations, " + numSplits + " splits, "
				+ numMapInputRecords + " map input records, " + numMapOutputRecords + " map output records, "
				+ numOutputRecords + " output records, " + (System.currentTimeMillis() - millisStart) + " ms";
	}
}
