/*
 * Prepares and launches the SIFT retrieval job. onRunEtc builds a SiftDKdTree from up to 1000
 * records of a local SIFT feature DB file and writes the serialized tree to a DFS meta DB, which
 * the mapper's setup reads. onDistributeInput copies the local image input onto DFS in splits.
 * onStartJob passes k, the sampling settings, the cache byte count and the meta DB path to the
 * mapper as cache objects in a fixed order, and sets the image reader, mapper and reducer. The
 * listener logs every output file when the job ends.
 */
package com.jalvirel.demo.image_ir.sift_ir;

import com.cappuccino.log.Log;
import com.jalvirel.demo.image_ir.FeatureDbWriter;
import com.jalvirel.demo.image_ir.ImageIrUtil;
import com.jalvirel.demo.image_ir.sift.SiftUtil;
import com.jalvirel.demo.image_ir.sift_ir.kd_tree.KeyDuplicateException;
import com.jalvirel.demo.image_ir.sift_ir.kd_tree.KeySizeException;
import com.jalvirel.demo.image_ir.sift_ir.kd_tree.SiftDKdTree;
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
import com.jalvirel.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SiftIrKdTreeRfFullJob extends JobRunner {
	
	private static final String INPUT_FILE_NAME = "image_input";
	private static final String SIFT_FEATURE_DB_FILE_NAME = "custom_ucid_344_256_sample_1_0_4_sift_feature_db";
	private static final String SIFT_FEATURE_META_DB_FILE_NAME = "custom_ucid_344_256_sample_1_0_4_sift_feature_db_meta";
	
	/**
	 * Caps how many feature records onRunEtc inserts; reading stops at this count even if the file
	 * holds more.
	 */
	private static final int NUM_RECORDS_LIMIT = 1000;
	
	// SIFT feature related input values
	private int k;
	private boolean samplingOn;
	private float samplingRatio;
	private int samplingNumIterations;
	private int lenExpectedCacheBytes;
	
	// To do SIFT feature matching
	private SiftDKdTree siftDKdTree;
	
	/**
	 * Uses defaults of 5 sampling iterations and a cache byte count of 10 * 1024 * 1024 =
	 * 10,485,760.
	 */
	public SiftIrKdTreeRfFullJob(int k, boolean samplingOn, float samplingRatio) {
		super("sift_ir_kd_tree_rf_full");
		
		this.k = k;
		this.samplingOn = samplingOn;
		this.samplingRatio = samplingRatio;
		this.samplingNumIterations = 5;
		this.lenExpectedCacheBytes = 10 * 1024 * 1024;
	}
	
	public SiftIrKdTreeRfFullJob(int k, boolean samplingOn, float samplingRatio,
			int samplingNumIterations, int lenExpectedCacheBytes) {
		super("sift_ir_kd_tree_rf_full");
		
		this.k = k;
		this.samplingOn = samplingOn;
		this.samplingRatio = samplingRatio;
		this.samplingNumIterations = samplingNumIterations;
		this.lenExpectedCacheBytes = lenExpectedCacheBytes;
		
	}
	
	@Override
	public void onRunEtc() {
		
		siftDKdTree = new SiftDKdTree(daemonContext, SIFT_FEATURE_DB_FILE_NAME,
				SiftUtil.NUM_DIMENSIONS);
		
		BufferedInputStream bis = null;
		LPath lFeatureDbPath = LPath.create(SIFT_FEATURE_DB_FILE_NAME);
		try {
			bis = new BufferedInputStream(new FileInputStream(lFeatureDbPath.toFile()));
			
			byte[] databuffer;
			int cntRecords = 0;
			
			// Exits when 1000 records have been inserted or when readLengthPrefixedRecord returns
			// null because no record is left.
			while (true) {
				if (cntRecords == NUM_RECORDS_LIMIT) {
					break;
				}
				
				databuffer = ImageIrUtil.readLengthPrefixedRecord(bis, false);
				
				if (databuffer == null) {
					break;
				}
				
				SiftFeatureRecord featureRecord
				= (SiftFeatureRecord) ByteUtil.deserialize(databuffer);
				
				// Stores the feature under the record's file name; the mapper counts the String
				// values its neighbour search returns as file names.
				siftDKdTree.insertFeature(daemonContext, featureRecord.fileName, featureRecord.feature);
				// Logs the zero-based index of the record just inserted.
				Log.i(cntRecords);
				cntRecords++;
				
			}
			
		} catch (IOException e) {
			// without its feature DB, or with one that cannot be read, the demo does not start
			throw new RuntimeException(e);
		} catch (KeySizeException e) {
			// A key size or duplicate key exception only prints its trace. Reading stops there,
			// but the tree built so far is still closed, serialized and written below.
			e.printStackTrace();
		} catch (KeyDuplicateException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		siftDKdTree.close();
		
		byte[] dKdTreeData = ByteUtil.serialize(siftDKdTree);
		DPath dKdTreeMetaDbPath = DPath.create(SIFT_FEATURE_META_DB_FILE_NAME);
		// The meta DB written here is what the mapper's setup reads, and setup throws unless it
		// resolves to exactly one split.
		FeatureDbWriter featureDbWriter = new FeatureDbWriter(daemonContext,
				dKdTreeMetaDbPath, Integer.MAX_VALUE, Integer.MAX_VALUE);
		featureDbWriter.write(dKdTreeData);
		
	}

	@Override
	public void onDistributeInput() {
		// Source file
		LPath lPath = LPath.create(INPUT_FILE_NAME);
		
		// Target path on DFS
		DPath dPath = DPath.create("input", INPUT_FILE_NAME);
		
		DWriter dw = daemonContext.createMsgHandler(DWriter.class);
		dw.start(lPath, dPath, ImageSplitter.class, 2);
		// Blocks until the distributed write of the input has finished.
		dw.waitForCompletion();
	}

	@Override
	public void onStartJob() {
		Job job = daemonContext.createMsgHandler(Job.class, simpleName, 
				jobListener);
		
		job.setInputFilePath("input", INPUT_FILE_NAME);
		
		// Pass input values
		job.addCacheObject(INPUT_FILE_NAME);
		// Together with INPUT_FILE_NAME above, these seven cache objects are read by position (0
		// to 6) in the mapper's setup, so their order must not change. The input name at index 0
		// becomes the key of every map output.
		job.addCacheObject(k);
		job.addCacheObject(samplingOn);
		job.addCacheObject(samplingRatio);
		job.addCacheObject(samplingNumIterations);
		job.addCacheObject(lenExpectedCacheBytes);
		DPath dFeatureMetaDbPath = DPath.create(SIFT_FEATURE_META_DB_FILE_NAME);
		job.addCacheObject(dFeatureMetaDbPath);
		
		job.setRecordReaderClass(ImageRecordReader.class);
		job.setMapperClass(SiftIrKdTreeMapper.class);
		job.setReducerClass(SiftIrReducer.class);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.start();
	}
	
	/**
	 * Only afterJob acts; the other two callbacks are empty.
	 */
	private IJobListener jobListener = new IJobListener() {
		
		@Override
		public void beforeJob() {
		}
		
		@Override
		public void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
		}
		
		@Override
		public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
			Log.e("THE END");
			
			for (DPath dOutputFilePath : dOutputFilePaths) {
				byte[] data = Dfs.get(daemonContext).read(dOutputFilePath);
				// Reads each output file from DFS in full and decodes it with the platform default
				// charset before logging.
				Log.e(new String(data));
			}
			
		}
	};
}
