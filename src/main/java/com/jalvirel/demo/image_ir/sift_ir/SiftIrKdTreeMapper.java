/*
 * Runs SIFT image retrieval as a map task. setup reads its parameters from the job's cache
 * objects, loads one serialized SiftDKdTree from the meta DB, and creates OpenCV SIFT detector and
 * extractor objects. Each map call turns an image gray, extracts SIFT descriptors and optionally
 * samples them. It then looks up the k nearest neighbours of each descriptor in the tree and
 * counts one vote per returned file name. One "fileName,votes" value per file is written under the
 * query-name key, and the reducer sums these values.
 */
package com.jalvirel.demo.image_ir.sift_ir;

import com.cappuccino.log.Log;
import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.demo.image_ir.sift.SiftUtil;
import com.jalvirel.demo.image_ir.sift_ir.kd_tree.KdTree;
import com.jalvirel.demo.image_ir.sift_ir.kd_tree.KeySizeException;
import com.jalvirel.demo.image_ir.sift_ir.kd_tree.NearestNeighborList;
import com.jalvirel.demo.image_ir.sift_ir.kd_tree.SiftDKdTree;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.Lfs;
import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.writable.IntPairWritable;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.graphics.ImageWrapper;
import com.jalvirel.util.graphics.ImageWritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.FeatureDetector;
import org.opencv.imgproc.Imgproc;

public class SiftIrKdTreeMapper
		extends Mapper<IntPairWritable, ImageWritable, Text, Text> {
	
	// Input values
	private String queryFileName;
	/**
	 * Built once in setup from cache object 0, so every map call writes under the same key.
	 */
	private Text outputKey;
	/**
	 * One instance is reused for every write, and set overwrites it before each one.
	 */
	private Text outputValue = new Text();
	private int k;
	private boolean samplingOn;
	private float samplingRatio;
	private int samplingNumIterations;
	
	// To extract SIFT feature
	private FeatureDetector detector;
	private DescriptorExtractor extractor;
	
	// To do SIFT feature matching
	private SiftDKdTree siftDKdTree = null;

	@SuppressWarnings("unchecked")
	@Override
	protected void setup(
			Mapper<IntPairWritable, ImageWritable, Text, Text>.Context context)
			throws IOException, InterruptedException {
		
		// Load input values from context
		queryFileName = (String) context.getCacheObject(0);
		// Cache indices 0 to 6 must follow the order in which the job adds its cache objects,
		// since each value is cast to the type expected at its position.
		outputKey = new Text(queryFileName);
		k = (Integer) context.getCacheObject(1);
		samplingOn = (Boolean) context.getCacheObject(2);
		samplingRatio = (Float) context.getCacheObject(3);
		samplingNumIterations = (Integer) context.getCacheObject(4);
		int lenExpectedCacheBytes = (Integer) context.getCacheObject(5);
		DPath dKdTreeMetaDbPath = (DPath) context.getCacheObject(6);
		
		// Cache SIFT DKdTree
		ArrayList<DLPath> dlSplitPaths 
		= dKdTreeMetaDbPath.getDLSplitPaths(context.getDaemonContext());
		
		// Exactly one split is required; zero or several splits throw before any tree bytes are
		// read.
		if (dlSplitPaths.size() != 1) {
			throw new IllegalStateException();
		}
		
		byte[] dKdTreeBytes = Lfs.get().read(dlSplitPaths.get(0));
		// The daemon context is passed to deserialization as an extra argument along with the
		// bytes.
		siftDKdTree = (SiftDKdTree) ByteUtil.deserializeWithArgs(
				dKdTreeBytes, new Object[] { context.getDaemonContext() });
		
		// Gets the byte count from cache object 5; the job's short constructor sets it to 10 *
		// 1024 * 1024 = 10,485,760.
		siftDKdTree.cache(lenExpectedCacheBytes);
		
		// Load SIFT feature extractor from OpenCV
		detector = FeatureDetector.create(
				FeatureDetector.SIFT);
		extractor = DescriptorExtractor.create(
				DescriptorExtractor.SIFT);
		
	}

	@Override
	protected void map(IntPairWritable key, ImageWritable value,
			Mapper<IntPairWritable, ImageWritable, Text, Text>.Context context)
			throws IOException, InterruptedException {
		
		// Load input image into OpenCV Mat
		ImageWrapper imageWrapper = value.get();
		Mat matImageOrg = imageWrapper.toMat();
		
		long millisStart = System.currentTimeMillis();
		
		// Transform to gray scale
		Mat matImageGray = new Mat();
		
		// Detection and extraction both run on this single-channel gray copy; the colour Mat is
		// not used after this.
		Imgproc.cvtColor(matImageOrg, matImageGray, Imgproc.COLOR_RGB2GRAY);
		
		// Find keypoints
		MatOfKeyPoint matKeyPoints = new MatOfKeyPoint();
		detector.detect(matImageGray, matKeyPoints);
		
		// Compute features
		Mat matQueryDescriptors = new Mat();
		extractor.compute(matImageGray, matKeyPoints, matQueryDescriptors);
		
		// Sample if needed
		Feature queryFeature;
		
		// With sampling on, the descriptors passed to KNN come from SiftUtil.sampleByKMeans, using
		// the ratio and iteration count from setup; otherwise every extracted descriptor is
		// converted unchanged.
		if (samplingOn == true) {
			queryFeature = SiftUtil.sampleByKMeans(matQueryDescriptors, samplingRatio, 
					samplingNumIterations);
		}
		else {
			queryFeature = SiftUtil.matFeatureToFeature(matQueryDescriptors);
		}
		
		// The first timing covers gray conversion, detection, extraction and sampling, and the
		// reset below makes the second timing cover only KNN.
		long millisTaken = System.currentTimeMillis() - millisStart;
		Log.d("Query FE 시간 : " + millisTaken);
		Log.d("Query descriptors 개수 : " + queryFeature.size());
		millisStart = System.currentTimeMillis();
		
		// Do KNN process
		HashMap<String, Integer> nameAndVoteMap
		= knnProcess(queryFileName, queryFeature, siftDKdTree, k);
		
		millisTaken = System.currentTimeMillis() - millisStart;
		Log.d("KNN 시간 : " + millisTaken);
		
		// Send to reducer
		for (Map.Entry<String, Integer> entry : nameAndVoteMap.entrySet()) {
			outputValue.set(entry.getKey() + "," + entry.getValue());
			// One pair is written per distinct matched file, e.g. "a.jpg,3".
			context.write(outputKey, outputValue);
		}
		
	}
	
	/**
	 * Asks findNn2 (with k and 1000) for a neighbour list for each query descriptor and adds one
	 * vote for every file name in that list. A file matched by several descriptors, or several
	 * times for one descriptor, therefore gains several votes. Example: k = 3 and two descriptors
	 * returning [a, a, b] and [a, c, c] give a=3, b=1, c=2. An empty feature gives an empty map,
	 * and map then writes nothing.
	 */
	private static HashMap<String, Integer> knnProcess(
			String queryFileName, Feature queryFeature, KdTree sourceKdTree, 
			int k) throws IOException {
		HashMap<String, Integer> nameAndVoteMap
		= new HashMap<String, Integer>();
		
		for (float[] queryDescriptor : queryFeature) {
			NearestNeighborList<String> nnl = null;
			try {
				nnl = sourceKdTree.findNn2(queryDescriptor, k, 1000);
			} catch (KeySizeException e) {
				e.printStackTrace();
			}
			
			for (int i = 0; i < nnl.size(); i++) {
				String fileName = nnl.get(i);
				if (nameAndVoteMap.containsKey(fileName) == false) {
					nameAndVoteMap.put(fileName, 1);
				}
				else {
					nameAndVoteMap.put(fileName, nameAndVoteMap.get(fileName) + 1);
				}
			}
		}
		return nameAndVoteMap;
	}

}
