/*
 * Runs a query job that ranks database images for each input image through SiftIrFlannMapper and
 * SiftIrReducer. onDistributeInput copies the local query images into the distributed input.
 * onRunEtc copies up to NUM_RECORDS_LIMIT records of a local SIFT feature database into a
 * distributed file. onStartJob passes the input name, k and that file's path to the mappers as
 * cache objects 0, 1 and 2, and afterJob logs every output file as text.
 */
package com.jalvirel.demo.image_ir.sift_ir;

import com.cappuccino.log.Log;
import com.jalvirel.demo.image_ir.FeatureDbWriter;
import com.jalvirel.demo.image_ir.ImageIrUtil;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.ImageSplitter;
import com.jalvirel.mapreduce.input.ImageRecordReader;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.Text;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SiftIrFlannRfFullJob extends JobRunner {
	
	private static final String INPUT_FILE_NAME = "image_input";
	private static final String SIFT_FEATURE_DB_FILE_NAME = "custom_ucid_344_256_test_sift_feature_db";
	/**
	 * Caps how many records onRunEtc copies, so the searchable database holds at most the first
	 * 1000 records of the local file.
	 */
	private static final int NUM_RECORDS_LIMIT = 1000;
	
	/**
	 * Sets how many nearest matches the mapper fetches per query descriptor, and how many of the
	 * merged candidates vote.
	 */
	private int k;
	
	public SiftIrFlannRfFullJob(int k) {
		super("sift_ir_flann_rf_full");
		this.k = k;
	}

	@Override
	public void onDistributeInput() {
		LPath lPath = LPath.create(INPUT_FILE_NAME);
		DPath dPath = DPath.create("input", INPUT_FILE_NAME);
		DWriter dw = daemonContext.createMsgHandler(DWriter.class);
		dw.start(lPath, dPath, ImageSplitter.class, 2);
		dw.waitForCompletion();
	}
	
	@Override
	public void onRunEtc() {
		DPath dFeatureDbPath = DPath.create(SIFT_FEATURE_DB_FILE_NAME);
		// The distributed and local databases share one file name, which onStartJob recreates to
		// tell the mappers where to read.
		FeatureDbWriter featureDbWriter = new FeatureDbWriter(daemonContext, dFeatureDbPath, Integer.MAX_VALUE, 1024 * 1024);
		
		BufferedInputStream bis = null;
		LPath lFeatureDbPath = LPath.create(SIFT_FEATURE_DB_FILE_NAME);
		try {
			bis = new BufferedInputStream(new FileInputStream(lFeatureDbPath.toFile()));
			int cntRecords = 0;
			byte[] lengthAndDatabuffer;
			// The limit is checked first, so once 1000 records are copied no further record is
			// read from the file.
			while (cntRecords < NUM_RECORDS_LIMIT && (lengthAndDatabuffer = ImageIrUtil.readLengthPrefixedRecord(bis, true)) != null) {
				// Records are passed on in file order, exactly as the reader returns them.
				featureDbWriter.write(lengthAndDatabuffer);
				Log.i(cntRecords);
				cntRecords++;
			}
		} catch (IOException e) {
			// without its feature DB, or with one that cannot be read, the demo does not start
			throw new RuntimeException(e);
		} finally {
			if (bis != null) {
				try {
					// A failure while closing is only printed, so it neither replaces an exception
					// already thrown above nor stops the job.
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onStartJob() {
		Job job = daemonContext.createMsgHandler(Job.class, simpleName, jobListener);
		job.setInputFilePath("input", INPUT_FILE_NAME);
		job.addCacheObject(INPUT_FILE_NAME);
		// Must be added second, after the input name and before the path, to match the mapper's
		// indices.
		job.addCacheObject(k);
		
		DPath dFeatureDbPath = DPath.create(SIFT_FEATURE_DB_FILE_NAME);
		job.addCacheObject(dFeatureDbPath);
		
		job.setRecordReaderClass(ImageRecordReader.class);
		job.setMapperClass(SiftIrFlannMapper.class);
		job.setReducerClass(SiftIrReducer.class);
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
			for (DPath dOutputFilePath : dOutputFilePaths) {
	        	// Each output file is read whole and decoded with the platform charset before
	        	// logging.
	        	byte[] data = Dfs.get(daemonContext).read(dOutputFilePath);
	        	Log.e(new String(data));
			}
		}
	};
}
