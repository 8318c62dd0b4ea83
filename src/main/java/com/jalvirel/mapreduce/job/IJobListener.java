/*
 * Callbacks a Job makes as it runs. Each list holds one DFS path, the output of the iteration just
 * finished, so afterJob gets the same list as the last afterIteration.
 */
package com.jalvirel.mapreduce.job;

import com.jalvirel.environment.DPath;
import com.jalvirel.mapreduce.job.status.JobStatus;

import java.util.ArrayList;

/**
 * Called on the job's thread: beforeJob once, afterIteration after every iteration with that
 * iteration's output files, afterJob at the end with the last ones.
 */
public interface IJobListener {
	void beforeJob();

	void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths);

	void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths);
}
