/*
 * Runs distributed training as a series of MapReduce jobs, one per epoch. onStartJob first appends
 * a small dummy input file once per device, then runs each epoch's job with a one-record reader,
 * so each map task trains once and the reducer averages their weights. The listener stores the
 * job's single output path, and that path is passed as a cache object to the next epoch. Epochs
 * therefore run one after another, and the first epoch sees a null path.
 */
package com.jalvirel.demo.image_ir.cnn;

import com.jalvirel.environment.DPath;
import com.jalvirel.fs.operator.DAppender;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.LongWritable;
import com.jalvirel.mapreduce.writable.NullWritable;

import java.util.ArrayList;

public class CnnMobilenetTrainJob extends JobRunner {

	private int numEpochs;
	private int numIterationsPerEpoch;
	private int numTotalDevices;

	private DPath dOutputFilePath;

	public CnnMobilenetTrainJob(int numEpochs, int numIterationsPerEpoch, int numTotalDevices) {
		super("cnn-mobilenet-train-job");
		this.numEpochs = numEpochs;
		this.numIterationsPerEpoch = numIterationsPerEpoch;
		this.numTotalDevices = numTotalDevices;
	}

	@Override
	public void onDistributeInput() {
	}

	@Override
	public void onStartJob() {
		String inputFileName = "dummy";
		int dummyDataSize = 10;

		// Create File for tasks
		for (int i = 0; i < numTotalDevices; i++) {

			DPath dInputPath = DPath.create(inputFileName);

			DAppender da = daemonContext.createMsgHandler(DAppender.class);
			da.start(new byte[dummyDataSize], dInputPath, Integer.MAX_VALUE, dummyDataSize, 5);
			// Waiting here makes sure the input exists before any training job reads it.
			da.waitForCompletion();
		}

		for (int i = 0; i < numEpochs; i++) {
			Job job = daemonContext.createMsgHandler(Job.class, simpleName, jobListener);
			// Cache slot order matters: the mapper reads index 0 as the previous output path and
			// index 1 as the inner iteration count.
			job.addCacheObject(dOutputFilePath);
			job.addCacheObject(numIterationsPerEpoch);
			job.setInputFilePath(inputFileName);

			job.setRecordReaderClass(DummyOnetimeRecordReader.class);
			job.setRecordWriterClass(UnsafeTextWriter.class);

			job.setMapperClass(CnnMobilenetTrainMapper.class);
			job.setNumMapTasks(1);

			job.setReducerClass(CnnMobilenetTrainReducer.class);

			job.setMapOutputKeyClass(LongWritable.class);
			job.setMapOutputValueClass(UnsafeText.class);
			job.setOutputKeyClass(NullWritable.class);
			job.setOutputValueClass(UnsafeText.class);

			job.setReplicatesOutputFully(true);

			job.start();
			// Blocking here lets afterJob set dOutputFilePath before the next epoch's job is
			// built.
			job.waitForCompletion();
		}

	}

	private IJobListener jobListener = new IJobListener() {

		@Override
		public void beforeJob() {
			// Nothing to do
		}

		@Override
		public void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
			// Nothing to do
		}

		@Override
		public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
			// Exactly one output file is expected, because the next epoch reads only that path.
			if (dOutputFilePaths.size() != 1) {
				throw new IllegalStateException("" + dOutputFilePaths.size());
			}
			dOutputFilePath = dOutputFilePaths.get(0);
		}

	};

}
