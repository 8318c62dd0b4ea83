/*
 * Runs an image query against a stored feature database in two map/reduce passes. onRunEtc copies
 * a local metadata file to its configured place and loads fixed-length feature records from a
 * local file into the distributed feature database. onDistributeInput stores the query image as
 * prefixed compressed blocks. onStartJob first extracts the query descriptor with CeddMapper and
 * CeddReducer, and the extraction listener parses the result into the descriptor field. It then
 * runs KnnMapper and KnnReducer over the feature database, passing descriptor, k and the record
 * length. Subclasses only choose the replication factor and the database block size.
 */
package com.jalvirel.demo.image_ir.cedd_ir;

import com.cappuccino.log.Log;
import com.jalvirel.demo.image_ir.FeatureDbWriter;
import com.jalvirel.demo.image_ir.cedd.CeddMapper;
import com.jalvirel.demo.image_ir.cedd.CeddReducer;
import com.jalvirel.demo.knn.KnnMapper;
import com.jalvirel.demo.knn.KnnReducer;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.Lfs;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.PrefixedBytesSplitter;
import com.jalvirel.image_db.ImageDbManager;
import com.jalvirel.mapreduce.input.PrefixedImageRecordReader;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.graphics.ImageCompressor;
import com.jalvirel.util.graphics.ImageUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

abstract class CeddIrJob extends JobRunner {
	private static final String QUERY_INPUT_FILE_NAME = "image_input";
	private static final String CEDD_FEATURE_META_DB_INPUT_FILE_NAME = "custom_ucid_344_256_cedd_feature_meta_db";
	private static final String CEDD_FEATURE_DB_INPUT_FILE_NAME  = "custom_ucid_344_256_cedd_feature_db";
	/**
	 * Every feature database record is 580 bytes. Loading reads this many bytes per record, and
	 * the knn job passes the value as lenRecord to FixedLengthRecordReader.
	 */
	private static final int CEDD_RECORD_LENGTH = 580;
	private static final int CEDD_BLOCK_SIZE = 200;	
	/**
	 * Counted in whole batches of ten, so loading stops after at most 300 full batches.
	 */
	private static final int NUM_RECORDS_LIMIT = 3000;

	private int k;
	private int replicationFactor;
	/**
	 * Passed to FeatureDbWriter as its merge limit, so every batch written must fit; a 5800-byte
	 * batch of ten records fits under 512000.
	 */
	private int dbBlockSize;

	/**
	 * Set by ceddJobListener from the extraction output and handed to the knn job in onStartJob;
	 * null until then.
	 */
	private float[] descriptor;

	public CeddIrJob(String simpleName, int k, int replicationFactor,
			int dbBlockSize) {
		super(simpleName);
		this.k = k;
		this.replicationFactor = replicationFactor;
		this.dbBlockSize = dbBlockSize;
	}

	@Override
	public void onRunEtc() {
		LPath lFeatureMetaSrcPath = LPath
				.create(CEDD_FEATURE_META_DB_INPUT_FILE_NAME);
		DLPath dlMetadataDstPath = DLPath.create((String) daemonContext
				.get(ImageDbManager.CONF_IMAGE_ID_TO_META_FILE_NAME));
		Lfs.get().copy(lFeatureMetaSrcPath, dlMetadataDstPath, false);

		// The same configuration key names the knn job's input in onStartJob, so the records
		// loaded here are what that job scans.
		DPath dFeatureDbPath = DPath.create((String) daemonContext
				.get(ImageDbManager.CONF_FEATURE_DB_FILE_NAME));
		FeatureDbWriter featureDbWriter = new FeatureDbWriter(daemonContext,
				dFeatureDbPath, replicationFactor, dbBlockSize);

		BufferedInputStream bis = null;
		LPath lFeatureDbPath = LPath.create(CEDD_FEATURE_DB_INPUT_FILE_NAME);
		try {
			bis = new BufferedInputStream(
					new FileInputStream(lFeatureDbPath.toFile()));

			int numBulkRecords = 10;
			int cntRecords = 0;
			while (cntRecords < NUM_RECORDS_LIMIT) {
				byte[] bulkRecordBuffer = new byte[numBulkRecords
						* CEDD_RECORD_LENGTH];

				int numRecords;
				try {
					// A file that ends mid-batch stops loading after the batch's complete
					// records.
					numRecords = IOUtils.read(bis, bulkRecordBuffer) / CEDD_RECORD_LENGTH;
				} catch (IOException e) {
					// An I/O error ends loading, and batches already written stay in the database.
					break;
				}
				// A short read marks the end of the file. For 1000 bytes, one 580-byte record is
				// written and the other 420 bytes are dropped.
				if (numRecords < numBulkRecords) {
					if (numRecords > 0)
						featureDbWriter.write(Arrays.copyOf(bulkRecordBuffer, numRecords * CEDD_RECORD_LENGTH));
					break;
				}

				featureDbWriter.write(bulkRecordBuffer);

				cntRecords += numBulkRecords;
				Log.i(cntRecords);
			}
		} catch (FileNotFoundException e) {
			// without its feature DB the demo does not start
			throw new RuntimeException(e);
		} finally {
			// The stream is closed on every exit from loading; a failed close is only printed.
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDistributeInput() {
		long millisStart = System.currentTimeMillis();

		// As in the single-image job, 200 gives a 14 by 14 block grid for the query image.
		int numRowBlocks = (int) Math.sqrt(CEDD_BLOCK_SIZE);
		int numColBlocks = (int) Math.sqrt(CEDD_BLOCK_SIZE);
		int numThreads = 8;
		String filePath = LPath.create(QUERY_INPUT_FILE_NAME).getAbsolutePath();
		byte[] imageData = ImageUtil.toPrefixedBlockBytes(filePath,
				numRowBlocks, numColBlocks, numThreads,
				ImageCompressor.ImageCompressFormat.JPEG, 100, true);

		Log.e("toCompressedBlockBytes() 시간 : " + (System.currentTimeMillis() - millisStart)
				+ " ms / 압축 데이터 크기 : " + imageData.length);

		DPath dPath = DPath.create("input", QUERY_INPUT_FILE_NAME);
		DWriter dw = daemonContext.createMsgHandler(DWriter.class);
		dw.start(imageData, dPath, PrefixedBytesSplitter.class, 2);
		dw.waitForCompletion();
	}

	@Override
	public void onStartJob() {
		long millisStartCedd = System.currentTimeMillis();

		Job ceddJob = daemonContext.createMsgHandler(Job.class, simpleName
				+ "_fe", ceddJobListener);

		ceddJob.setInputFilePath("input", QUERY_INPUT_FILE_NAME);
		ceddJob.setRecordReaderClass(PrefixedImageRecordReader.class);

		ceddJob.setMapperClass(CeddMapper.class);
		ceddJob.setReducerClass(CeddReducer.class);

		ceddJob.setOutputKeyClass(Text.class);
		ceddJob.setOutputValueClass(Text.class);

		ceddJob.start();
		// The knn job is set up only after extraction completes, because it takes descriptor,
		// which the extraction listener sets.
		ceddJob.waitForCompletion();
		
		long millisStartKnn = System.currentTimeMillis();
		

		String featureDbFileName = (String) daemonContext
				.get(ImageDbManager.CONF_FEATURE_DB_FILE_NAME);

		Job knnJob = daemonContext.createMsgHandler(Job.class, simpleName
				+ "_knn", knnJobListener);

		knnJob.setInputFilePath(featureDbFileName);
		knnJob.addCacheObject(descriptor);
		knnJob.set("k", k);
		knnJob.set("lenRecord", CEDD_RECORD_LENGTH);

		// The reader cuts the database into lenRecord-sized records of 580 bytes each.
		knnJob.setRecordReaderClass(FixedLengthRecordReader.class);
		knnJob.setNumMapTasks(1);

		knnJob.setMapperClass(KnnMapper.class);
		// KnnReducer serves as both combiner and reducer, so it also runs on map output before the
		// final reduce.
		knnJob.setCombinerClass(KnnReducer.class);
		knnJob.setReducerClass(KnnReducer.class);

		knnJob.setOutputKeyClass(Text.class);
		knnJob.setOutputValueClass(Text.class);

		knnJob.start();
		knnJob.waitForCompletion();
		
		long millisFinishKnn = System.currentTimeMillis();
		// Logs the extraction time, the knn time and their sum, in milliseconds.
		Log.e("CEDD 시간 : " + (millisStartKnn - millisStartCedd));
		Log.e("KNN 시간 : " + (millisFinishKnn - millisStartKnn));
		Log.e("CEDD + KNN 시간 : " + (millisFinishKnn - millisStartCedd));
		Log.e();
		Log.e();
		Log.e();
		Log.e();
		Log.e();
	}

	private IJobListener ceddJobListener = new IJobListener() {

		@Override
		public void beforeJob() {
			// no operation
		}

		@Override
		public void afterIteration(JobStatus jobStatus,
				ArrayList<DPath> dOutputFilePaths) {
			// no operation
		}

		@Override
		public void afterJob(JobStatus jobStatus,
				ArrayList<DPath> dOutputFilePaths) {
			Log.e("CEDD END");

			// The extraction writes one record, so exactly one output file is expected; any other
			// count throws with that count.
			if (dOutputFilePaths.size() != 1) {
				throw new IllegalStateException(String.valueOf(dOutputFilePaths.size()));
			}

			byte[] data = Dfs.get(daemonContext).read(dOutputFilePaths.get(0));
			Log.e(new String(data));

			String keyAndValue = new String(data);
			// The output reads key, tab, then space-separated floats, so cedd_key<tab>0.5 0.25
			// gives descriptor {0.5, 0.25}. Without a tab, the key itself is parsed and
			// Float.parseFloat throws.
			int idxTab = keyAndValue.indexOf("\t");
			String descriptorStr = keyAndValue.substring(idxTab + 1);
			String[] descriptorTokens = descriptorStr.split(" ");

			descriptor = new float[descriptorTokens.length];
			for (int i = 0; i < descriptorTokens.length; i++) {
				descriptor[i] = Float.parseFloat(descriptorTokens[i]);
			}
		}

	};

	private IJobListener knnJobListener = new IJobListener() {

		@Override
		public void beforeJob() {
			// no operation
		}

		@Override
		public void afterIteration(JobStatus jobStatus,
				ArrayList<DPath> dOutputFilePaths) {
			// no operation
		}

		@Override
		public void afterJob(JobStatus jobStatus,
				ArrayList<DPath> dOutputFilePaths) {
			Log.e("KNN END");

			// Every output file is read whole and logged as text.
			for (DPath dOutputFilePath : dOutputFilePaths) {
				byte[] data = Dfs.get(daemonContext).read(dOutputFilePath);
				Log.e(new String(data));
			}
		}

	};
}
