/*
 * Runs a MapReduce job named "sift" that extracts SIFT descriptors from images. onDistributeInput
 * copies the local image_input file into the distributed input area. onStartJob then reads that
 * file through ImageRecordReader into SiftMapper, whose text output goes to SiftReducer. The input
 * file name is also passed as cache object 0, which SiftMapper uses as its output key.
 */
package com.jalvirel.demo.image_ir.sift;

import com.cappuccino.log.Log;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.ImageSplitter;
import com.jalvirel.mapreduce.input.ImageRecordReader;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.Text;

import java.util.ArrayList;

public class SiftJob extends JobRunner {
	private static final String INPUT_FILE_NAME = "image_input";
	
	public SiftJob() {
		super("sift");
	}

	@Override
	public void onDistributeInput() {
		LPath lPath = LPath.create(INPUT_FILE_NAME);
		DPath dPath = DPath.create("input", INPUT_FILE_NAME);
		DWriter dw = daemonContext.createMsgHandler(DWriter.class);
		// waitForCompletion blocks, so the distributed copy is finished before this method
		// returns.
		dw.start(lPath, dPath, ImageSplitter.class, 2);
		dw.waitForCompletion();
	}

	@Override
	public void onStartJob() {
		Job job = daemonContext.createMsgHandler(Job.class, simpleName, jobListener);
		job.setInputFilePath("input", INPUT_FILE_NAME);
		// Cache objects are read by position; SiftMapper takes index 0 and casts it to a String.
		job.addCacheObject(INPUT_FILE_NAME);
		job.setRecordReaderClass(ImageRecordReader.class);
		job.setMapperClass(SiftMapper.class);
		job.setReducerClass(SiftReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.start();
	}
	
	private IJobListener jobListener = new IJobListener() {
		@Override
		public void beforeJob() {
		}
		
		@Override
		public void afterIteration(JobStatus jobStatus,
				ArrayList<DPath> dOutputFilePaths) {
		}
		
		@Override
		public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
			Log.e("THE END");
			// The job must produce exactly one output path; any other count aborts, with the count
			// as the message.
			if (dOutputFilePaths.size() != 1) {
				throw new IllegalStateException(dOutputFilePaths.size() + "");
			}
		}
	};
}
