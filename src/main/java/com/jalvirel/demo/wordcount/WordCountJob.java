/*
 * Counts words in a text file with the framework's MapReduce job. onDistributeInput copies the
 * local file into the distributed path input/wikipedia_50mb and blocks until the copy is done;
 * onStartJob reads that same path, so the input must be distributed before the job starts. The
 * listener only logs the job summary when the job finishes.
 */
package com.jalvirel.demo.wordcount;

import com.cappuccino.log.Log;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.LineSplitter;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.IntWritable;
import com.jalvirel.mapreduce.writable.Text;

import java.util.ArrayList;

public class WordCountJob extends JobRunner {

	private static final String	INPUT_FILE_NAME	= "wikipedia_50mb";

	public WordCountJob() {
		super("wordcount");
	}

	public void onDistributeInput() {
		LPath lPath = LPath.create(INPUT_FILE_NAME);
		DPath dPath = DPath.create("input", INPUT_FILE_NAME);

		DWriter writer = daemonContext.createMsgHandler(DWriter.class);
		writer.start(lPath, dPath, LineSplitter.class, 1);
		writer.waitForCompletion();
	}

	public void onStartJob() {
		Job job = daemonContext.createMsgHandler(Job.class, simpleName, jobListener);

		job.setInputFilePath(new String[] { "input", INPUT_FILE_NAME });
		job.setMapperClass(WordCountMapper.class);
		// Using the reducer as combiner pre-sums each mapper's counts before they reach the
		// reducers, which needs the reducer's output types to match its input types.
		job.setCombinerClass(WordCountReducer.class);
		job.setReducerClass(WordCountReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(IntWritable.class);

		job.start();
	}

	private IJobListener	jobListener	= new IJobListener() {
											public void beforeJob() {
											}

											public void afterIteration(JobStatus jobStatus,
													ArrayList<DPath> dOutputFilePaths) {
											}

											public void afterJob(JobStatus jobStatus,
													ArrayList<DPath> dOutputFilePaths) {
												// Only afterJob acts, and it logs the summary
												// through Log.e whatever the job status is.
												Log.e(jobStatus.getJobSummary());
											}
										};
}
