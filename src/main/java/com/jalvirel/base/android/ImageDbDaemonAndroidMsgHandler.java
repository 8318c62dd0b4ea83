/*
 * Serves image-database requests on the daemon side: store a feature vector for an image, delete
 * one, find the k stored images most like a query image, and fetch a stored thumbnail. The feature
 * kind is fixed at construction and picks the path for insert, delete and search. CEDD features
 * come from a map-reduce job over image blocks written into the distributed file system. CNN
 * MobileNet features are extracted on this device with a model loaded in the constructor. Inserts,
 * deletes and thumbnail lookups go through dedicated DImageDb handlers, and search runs a KNN
 * map-reduce job over the feature database file. Every reply goes to replyTo under the matching
 * ACK type, and searches also broadcast start and completion status to every host the ChannelHouse
 * lists.
 */
package com.jalvirel.base.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.IDaemon;
import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.demo.image_ir.cedd.CeddConst;
import com.jalvirel.demo.image_ir.cedd.CeddMapper;
import com.jalvirel.demo.image_ir.cedd.CeddReducer;
import com.jalvirel.demo.image_ir.cedd_ir.FixedLengthRecordReader;
import com.jalvirel.demo.image_ir.cnn.CnnFeatureExtractor;
import com.jalvirel.demo.image_ir.cnn.CnnMobilenetConst;
import com.jalvirel.demo.knn.KnnMapper;
import com.jalvirel.demo.knn.KnnReducer;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.Environment;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.PrefixedBytesSplitter;
import com.jalvirel.image_db.ImageDbManager;
import com.jalvirel.image_db.operator.DImageDbDeleter;
import com.jalvirel.image_db.operator.DImageDbInserter;
import com.jalvirel.image_db.operator.DImageDbThumbnailGetter;
import com.jalvirel.mapreduce.input.PrefixedImageRecordReader;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.internal.ImageDbDaemonClientMsgType;
import com.jalvirel.message.internal.ImageDbDaemonMsgType;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.message.internal.android.DaemonAndroidMsgHandler;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;
import com.jalvirel.util.Pair;
import com.jalvirel.util.Params;
import com.jalvirel.util.UnknownEnumTypeException;
import com.jalvirel.util.graphics.ImageCompressor;
import com.jalvirel.util.graphics.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ImageDbDaemonAndroidMsgHandler extends DaemonAndroidMsgHandler{
	/**
	 * Directory the image's block bytes are written under; the CEDD job is given the same
	 * directory and file name, so the two must stay in step.
	 */
	private static final String DFS_INPUT_DIR_NAME = "input";
	
	/**
	 * Assigned only in the constructor, so every request handled by this instance uses the same
	 * feature kind.
	 */
	private ImageFeatureType imageFeatureType;
	/**
	 * Built even when imageFeatureType is CEDD; only the CNN insert and search paths use it.
	 */
	private CnnFeatureExtractor cnnFe;
	
	public ImageDbDaemonAndroidMsgHandler(DaemonContext daemonContext, IDaemon daemon, Params params) throws FileNotFoundException {
		super(daemonContext, daemon, params);
		
		// The "imageFeatureType" entry must hold an ImageFeatureType, or this cast throws; if it
		// is null, each insert, delete or search request ends in UnknownEnumTypeException.
		this.imageFeatureType = (ImageFeatureType)params.get("imageFeatureType");
		
		File modelFile = LPath.create(CnnMobilenetConst.MODEL_FILE_NAME).toFile();
		// The model file has to exist locally; if it does not, the constructor throws
		// FileNotFoundException, whatever the feature kind.
		FileInputStream fisModel = new FileInputStream(modelFile);
		this.cnnFe = CnnFeatureExtractor.create(fisModel, CnnMobilenetConst.INPUT_SIZE, CnnMobilenetConst.IMAGE_MEAN, CnnMobilenetConst.IMAGE_STD, CnnMobilenetConst.INPUT_LAYER_NAME, CnnMobilenetConst.OUTPUT_LAYER_NAME);
	}
	
	@Override
	public void abstractHandleMessage(final InternalMsg msg) {
		// Byte length of one feature-database record for each feature kind; delete and KNN search
		// use it to cut the database file into fixed-size records, so it has to equal the size of
		// the records actually stored.
		final int lenCeddRecord = 580;
		final int lenCnnMobilenetRecord = 4100;
		
		if(msg.type == ImageDbDaemonMsgType.REQ_INSERT_FEATURE) {
			// Arguments are read by position; for insert, delete and search the image path is at
			// position 0.
			String imageFilePath = (String)msg.get(0);
			
			if(imageFeatureType == ImageFeatureType.CEDD) {
				insertCeddFeature(imageFilePath);
			} else if(imageFeatureType == ImageFeatureType.CNN_MOBILENET) {
				insertCnnMobilenetFeature(imageFilePath);
				
			} else {
				throw new UnknownEnumTypeException(imageFeatureType);
			}
			
			// For CNN the ACK has already been sent when this pause starts; for CEDD only the job
			// has been started, so the ACK comes later from the job listener.
			try {
				Thread.sleep(MILLIS_INSERT_DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		} else if(msg.type == ImageDbDaemonMsgType.REQ_DELETE_FEATURE) {
			String imageFilePath = (String)msg.get(0);
			
			if(imageFeatureType == ImageFeatureType.CEDD) {
				deleteFeature(imageFilePath, lenCeddRecord);
			} else if(imageFeatureType == ImageFeatureType.CNN_MOBILENET) {
				deleteFeature(imageFilePath, lenCnnMobilenetRecord);
				
			} else {
				throw new UnknownEnumTypeException(imageFeatureType);
			}
			
			
			
		} else if(msg.type == ImageDbDaemonMsgType.REQ_SEARCH_KNN_IMAGES) {
			String imageFilePath = (String)msg.get(0);
			// k is the second argument and is unboxed from an Integer; any other boxed type throws
			// ClassCastException.
			int k = (int)msg.get(1);
			
			if(imageFeatureType == ImageFeatureType.CEDD) {
				searchCeddKnnImages(imageFilePath, k, lenCeddRecord);
			} else if(imageFeatureType == ImageFeatureType.CNN_MOBILENET) {
				searchCnnMobilenetKnnImages(imageFilePath, k, lenCnnMobilenetRecord);
				
			} else {
				throw new UnknownEnumTypeException(imageFeatureType);
			}
			
		} else if(msg.type == ImageDbDaemonMsgType.REQ_GET_THUMBNAIL) {
			// Thumbnails are looked up by numeric image id, not by file path.
			int imageId = (int)msg.get(0);
			
			getThumbnail(imageId);
			
		} else {
			// Types not handled here fall through to the base daemon handler.
			super.abstractHandleMessage(msg);
		}
	}
	
	/**
	 * Returns as soon as the CEDD job is started; parsing the descriptor, inserting it and sending
	 * the ACK all happen later in the job listener.
	 */
	private void insertCeddFeature(final String imageFilePath) {
		File imageFile = new File(imageFilePath);
		final String imageFileName = imageFile.getName();
		
		// ToBlockBytes
		long millisStart = System.currentTimeMillis();
		
		// BLOCK_SIZE is 200 and (int)Math.sqrt(200) is 14, so the image is cut into 14 x 14 = 196 blocks.
		int numRowBlocks = (int)Math.sqrt(CeddConst.BLOCK_SIZE);
		int numColBlocks = (int)Math.sqrt(CeddConst.BLOCK_SIZE);
		// Number of threads used to cut and compress blocks on this device.
		int numThreads = 4;
		
		// Every block is JPEG-compressed at quality 100 into one prefixed byte array, the same
		// layout the write below splits with PrefixedBytesSplitter and the job reads with
		// PrefixedImageRecordReader.
		byte[] data = ImageUtil.toPrefixedBlockBytes(
				imageFilePath,
				numRowBlocks, numColBlocks,
				numThreads, ImageCompressor.ImageCompressFormat.JPEG, 100,
				true);
		
		Log.e("toCompressedBlockBytes() 시간 : "+(System.currentTimeMillis()-millisStart)+" ms / 압축 데이터 크기 : "+data.length);
		// ToBlockBytes
				
		DPath dPath = DPath.create(DFS_INPUT_DIR_NAME, imageFileName);
		DWriter dw = daemonContext.createMsgHandler(DWriter.class);
		dw.start(data, dPath, PrefixedBytesSplitter.class, 2);
		
		// Blocks until the bytes are in the distributed file system; the job reads this same path,
		// so starting it earlier would find no input.
		dw.waitForCompletion();
		
		IJobListener jobListener = new IJobListener() {
			@Override
			public void beforeJob() {}

			@Override
			public void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {}

			@Override
			public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
				Log.e("THE END");
				
				// The reducer must leave exactly one output file; any other count throws here, and
				// then no ACK is sent for the request.
				if(dOutputFilePaths.size() != 1) {
					throw new IllegalStateException(dOutputFilePaths.size()+"");
				}
				
				byte[] data = Dfs.get(daemonContext).read(dOutputFilePaths.get(0));
				
				final float[] descriptor;
				{
					Log.e(new String(data));
					String keyAndValue = new String(data);
					
					// Output is "key\tv1 v2 ..."; text after the first tab is split on single
					// spaces, so "img\t0.5 1.25" gives the descriptor [0.5, 1.25]. With no tab,
					// indexOf gives -1 and the whole string, key included, is parsed.
					int idxTab = keyAndValue.indexOf("\t");
					String descriptorStr = keyAndValue.substring(idxTab+1);
					
					String[] descriptorTokens = descriptorStr.split(" ");
					descriptor = new float[descriptorTokens.length];
					for(int i=0; i<descriptorTokens.length; i++) {
						descriptor[i] = Float.parseFloat(descriptorTokens[i]);
					}
				}
				
				final Feature feature = new Feature(descriptor);
				
				DImageDbInserter dImageDbInserter = daemonContext.createMsgHandler(DImageDbInserter.class);
				// Stored under the full image path together with this host's external address; the
				// boolean the inserter returns becomes the ACK payload.
				dImageDbInserter.start(imageFilePath, Environment.EXT_HOST_ADDR, feature);
				boolean ret = (boolean)dImageDbInserter.waitForCompletion();
				
				daemon.sendMsgToClient(replyTo, ImageDbDaemonClientMsgType.ACK_INSERT_FEATURE, ret);
			}
        };
        
        // All setters must run before start(); the job reads the directory and file name that the
        // writer above filled.
        Job job = daemonContext.createMsgHandler(Job.class, "cedd", jobListener);
		
		job.setInputFilePath(DFS_INPUT_DIR_NAME, imageFileName);
		job.setRecordReaderClass(PrefixedImageRecordReader.class);
		job.setMapperClass(CeddMapper.class);
		job.setReducerClass(CeddReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		job.start();
	}
	
	/**
	 * Runs synchronously on the handler thread: decode, extract, insert, and ACK all finish before
	 * this method returns.
	 */
	private void insertCnnMobilenetFeature(final String imageFilePath) {
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded as
		// an image.
		Bitmap image = BitmapFactory.decodeFile(imageFilePath);
		
		float[] descriptor = cnnFe.extract(image);
		Feature feature = new Feature(descriptor);
		
		DImageDbInserter dImageDbInserter = daemonContext.createMsgHandler(DImageDbInserter.class);
		dImageDbInserter.start(imageFilePath, Environment.EXT_HOST_ADDR, feature);
		boolean ret = (boolean)dImageDbInserter.waitForCompletion();
		
		daemon.sendMsgToClient(replyTo, ImageDbDaemonClientMsgType.ACK_INSERT_FEATURE, ret);
	}
	
	/**
	 * Identical for both feature kinds apart from the record length; blocks until the deleter
	 * finishes, then sends its boolean as the ACK.
	 */
	private void deleteFeature(String imageFilePath, int lenRecord) {
		DImageDbDeleter dImageDbDeleter = daemonContext.createMsgHandler(DImageDbDeleter.class);
		dImageDbDeleter.start(imageFilePath, lenRecord);
		boolean ret = (boolean)dImageDbDeleter.waitForCompletion();
		
		daemon.sendMsgToClient(replyTo, ImageDbDaemonClientMsgType.ACK_DELETE_FEATURE, ret);
	}
	
	/**
	 * Chains two jobs: the CEDD job yields the query descriptor, and its listener then runs the
	 * KNN job over the feature database. The ACK and the completion broadcast are sent from the
	 * KNN listener.
	 */
	private void searchCeddKnnImages(final String imageFilePath, final int k, final int lenRecord) {
		File imageFile = new File(imageFilePath);
		final String imageFileName = imageFile.getName();
		
		// ToBlockBytes
		long millisStart = System.currentTimeMillis();
		
		int numRowBlocks = (int)Math.sqrt(CeddConst.BLOCK_SIZE);
		int numColBlocks = (int)Math.sqrt(CeddConst.BLOCK_SIZE);
		int numThreads = 4;
		
		byte[] data = ImageUtil.toPrefixedBlockBytes(
				imageFilePath,
				numRowBlocks, numColBlocks,
				numThreads, ImageCompressor.ImageCompressFormat.JPEG, 100,
				true);
		
		Log.e("toCompressedBlockBytes() 시간 : "+(System.currentTimeMillis()-millisStart)+" ms / 압축 데이터 크기 : "+data.length);
		// ToBlockBytes
				
		DPath dPath = DPath.create(DFS_INPUT_DIR_NAME, imageFileName);
		DWriter dw = daemonContext.createMsgHandler(DWriter.class);
		dw.start(data, dPath, PrefixedBytesSplitter.class, 2);
		
		dw.waitForCompletion();
		
		// Sent after the image bytes are written and before the CEDD job starts; the matching
		// completion notice comes only from the KNN listener.
		reqAll("SEARCH_JOB_STARTED");
		final long millisStartCedd = System.currentTimeMillis();
		
		final IJobListener ceddJobListener = new IJobListener() {
			@Override
			public void beforeJob() {}

			@Override
			public void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {}

			@Override
			public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
				Log.e("THE END");
				
				if(dOutputFilePaths.size() != 1) {
					throw new IllegalStateException(dOutputFilePaths.size()+"");
				}
				
				byte[] data = Dfs.get(daemonContext).read(dOutputFilePaths.get(0));
				
				final float[] descriptor;
				{
					Log.e(new String(data));
					String keyAndValue = new String(data);
					
					int idxTab = keyAndValue.indexOf("\t");
					String descriptorStr = keyAndValue.substring(idxTab+1);
					
					String[] descriptorTokens = descriptorStr.split(" ");
					descriptor = new float[descriptorTokens.length];
					for(int i=0; i<descriptorTokens.length; i++) {
						descriptor[i] = Float.parseFloat(descriptorTokens[i]);
					}
				}
				
				// CEDD time is measured from the start broadcast up to this point, which covers
				// the whole CEDD job and the parsing of its output.
				long millisStartKnn = System.currentTimeMillis();
				
				final IJobListener knnJobListener = new IJobListener() {
					@Override
					public void beforeJob() {}

					@Override
					public void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {}

					@Override
					public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
						Log.e("KNN END");
						
						if(dOutputFilePaths.size() != 1) {
							throw new IllegalStateException(dOutputFilePaths.size()+"");
						}
						
						byte[] data = Dfs.get(daemonContext).read(dOutputFilePaths.get(0));
						Log.e(new String(data));
						
						ArrayList<Pair<Integer, Float>> imageIdAndSims = parseImageIdAndSims(data);
						
						daemon.sendMsgToClient(replyTo, ImageDbDaemonClientMsgType.ACK_SEARCH_KNN_IMAGES, imageIdAndSims);
						
						reqAll("SEARCH_JOB_COMPLETED");
					}
		        };
		        
		        Job knnJob = daemonContext.createMsgHandler(Job.class, "search_knn_job", knnJobListener);
				
				// Input is the feature database file named in the daemon context's configuration,
				// not anything written by this request.
				knnJob.setInputFilePath((String)daemonContext.get(ImageDbManager.CONF_FEATURE_DB_FILE_NAME));
				// The query descriptor travels as a cache object, and k and lenRecord travel as
				// job settings, for the KNN tasks to read.
				knnJob.addCacheObject(descriptor);
				knnJob.set("k", k);
				knnJob.set("lenRecord", lenRecord);
				knnJob.setRecordReaderClass(FixedLengthRecordReader.class);
				knnJob.setNumMapTasks(1);
				knnJob.setMapperClass(KnnMapper.class);
				// KnnReducer is used as both combiner and reducer, so its output has to be valid
				// input to itself.
				knnJob.setCombinerClass(KnnReducer.class);
				knnJob.setReducerClass(KnnReducer.class);
				knnJob.setOutputKeyClass(Text.class);
				knnJob.setOutputValueClass(Text.class);
				
				knnJob.start();
				// Blocks the CEDD listener until the KNN job ends, so the timings below cover the
				// whole KNN job, including its listener.
				knnJob.waitForCompletion();
				
				long millisFinishKnn = System.currentTimeMillis();
				
				Log.e("CEDD 시간 : "+(millisStartKnn-millisStartCedd));
				Log.e("KNN 시간 : "+(millisFinishKnn-millisStartKnn));
				Log.e("CEDD + KNN 시간 : "+(millisFinishKnn-millisStartCedd));
				Log.e();Log.e();Log.e();Log.e();Log.e();
			}
        };
        
        Job ceddJob = daemonContext.createMsgHandler(Job.class, "cedd", ceddJobListener);
		
		ceddJob.setInputFilePath(DFS_INPUT_DIR_NAME, imageFileName);
		ceddJob.setRecordReaderClass(PrefixedImageRecordReader.class);
		ceddJob.setMapperClass(CeddMapper.class);
		ceddJob.setReducerClass(CeddReducer.class);
		ceddJob.setOutputKeyClass(Text.class);
		ceddJob.setOutputValueClass(Text.class);
		
		ceddJob.start();
	}
	
	/**
	 * The descriptor is computed on this device, then the same KNN job as in the CEDD search runs;
	 * the method blocks until that job completes.
	 */
	private void searchCnnMobilenetKnnImages(final String imageFilePath, final int k, final int lenRecord) {
		long millisStartCnn = System.currentTimeMillis();
		
		// As in the CEDD search, all hosts are told the search started before its feature is made.
		reqAll("SEARCH_JOB_STARTED");
		
		Bitmap image = BitmapFactory.decodeFile(imageFilePath);
		
		float[] descriptor = cnnFe.extract(image);
		
		// CNN time runs from before the start broadcast, so it includes that broadcast as well as
		// decoding and extraction.
		long millisStartKnn = System.currentTimeMillis();
		
		final IJobListener knnJobListener = new IJobListener() {
			@Override
			public void beforeJob() {}
			
			@Override
			public void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {}
			
			@Override
			public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
				Log.e("KNN END");
				
				if(dOutputFilePaths.size() != 1) {
					throw new IllegalStateException(dOutputFilePaths.size()+"");
				}
				
				byte[] data = Dfs.get(daemonContext).read(dOutputFilePaths.get(0));
				Log.e(new String(data));
				
				ArrayList<Pair<Integer, Float>> imageIdAndSims = parseImageIdAndSims(data);
				
				daemon.sendMsgToClient(replyTo, ImageDbDaemonClientMsgType.ACK_SEARCH_KNN_IMAGES, imageIdAndSims);
				
				reqAll("SEARCH_JOB_COMPLETED");
			}
        };
        
        Job knnJob = daemonContext.createMsgHandler(Job.class, "search_knn_job", knnJobListener);
		
		knnJob.setInputFilePath((String)daemonContext.get(ImageDbManager.CONF_FEATURE_DB_FILE_NAME));
		knnJob.addCacheObject(descriptor);
		knnJob.set("k", k);
		knnJob.set("lenRecord", lenRecord);
		knnJob.setRecordReaderClass(FixedLengthRecordReader.class);
		knnJob.setNumMapTasks(1);
		knnJob.setMapperClass(KnnMapper.class);
		knnJob.setCombinerClass(KnnReducer.class);
		knnJob.setReducerClass(KnnReducer.class);
		knnJob.setOutputKeyClass(Text.class);
		knnJob.setOutputValueClass(Text.class);
		
		knnJob.start();
		knnJob.waitForCompletion();
		
		long millisFinishKnn = System.currentTimeMillis();
		
		Log.e("CNN 시간 : "+(millisStartKnn-millisStartCnn));
		Log.e("KNN 시간 : "+(millisFinishKnn-millisStartKnn));
		Log.e("CNN + KNN 시간 : "+(millisFinishKnn-millisStartCnn));
		Log.e();Log.e();Log.e();Log.e();Log.e();
	}
	
	/**
	 * The KNN output of both searches: each line is "key\tid,sim"; for example "a\t12,0.87" gives
	 * id 12 and sim 0.87. Empty output splits into one empty line, which holds no result.
	 */
	private static ArrayList<Pair<Integer, Float>> parseImageIdAndSims(byte[] data) {
		ArrayList<Pair<Integer, Float>> imageIdAndSims = new ArrayList<>();
		// split drops trailing empty strings, so a final newline adds no entry. A line without a
		// tab is read from its start, so "12,0.87" still gives id 12; a line without a comma makes
		// substring throw.
		String[] keyAndValues = new String(data).split("\n");
		for(String keyAndValue: keyAndValues) {
			if(keyAndValue.isEmpty()) continue;
			int idxTab = keyAndValue.indexOf("\t");
			int idxComma = keyAndValue.indexOf(",");
			
			int imageId = Integer.parseInt(keyAndValue.substring(idxTab+1, idxComma));
			float imageSim = Float.parseFloat(keyAndValue.substring(idxComma+1));
			
			imageIdAndSims.add(new Pair<Integer, Float>(imageId, imageSim));
		}
		return imageIdAndSims;
	}
	
	/**
	 * Sends the status string once to each host id the ChannelHouse reports; with no hosts,
	 * nothing is sent.
	 */
	private void reqAll(String status) {
		ChannelHouse ch = daemonContext.getChannelHouse();
		ChannelMonitor cm = daemonContext.getChannelMonitor();
		
		for(String hostId: ch.getAllHostIds()) {
			cm.send(hostId, MsgType.DAEMON_REQ_NOTIFY_ALL_ACTIVITY, (short)0, status);
		}
	}
	
	private void getThumbnail(int imageId) {
		DImageDbThumbnailGetter dImageDbThumbnailGetter = daemonContext.createMsgHandler(DImageDbThumbnailGetter.class);
		dImageDbThumbnailGetter.start(imageId);
		
		// Blocks until the getter finishes; a null result means no thumbnail and is forwarded to
		// the client as null.
		Pair<String, byte[]> imageFileNameAndThumbnailBytes = (Pair<String, byte[]>)dImageDbThumbnailGetter.waitForCompletion();
		
		Pair<String, Bitmap> imageFileNameAndThumbnail;
		if(imageFileNameAndThumbnailBytes == null) {
			imageFileNameAndThumbnail = null;
		} else {
			String imageFileName = imageFileNameAndThumbnailBytes.first;
			byte[] thumbnailBytes = imageFileNameAndThumbnailBytes.second;
			// BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so the pair
			// can hold a null Bitmap.
			imageFileNameAndThumbnail = new Pair<String, Bitmap>(imageFileName, BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length));
		}
		
		daemon.sendMsgToClient(replyTo, ImageDbDaemonClientMsgType.ACK_GET_THUMBNAIL, imageFileNameAndThumbnail);
	}
	
	/**
	 * Pause in milliseconds after each insert request; being static, it is usable above even
	 * though it is declared last.
	 */
	private final static Long MILLIS_INSERT_DELAY = 3000L;
}
