/*
 * Ranks database images against each query image by voting over SIFT descriptor matches. setup
 * reads, by position, the query name, k and the feature database path that SiftIrFlannRfFullJob
 * caches, and resolves that path into local split files. map extracts the query image's
 * descriptors, and knnProcess matches them against every split with a FLANN matcher. For each
 * descriptor it merges the candidates, keeps the k closest overall and gives one vote to each kept
 * candidate's file name. Each voted file name is written as "name,votes" under the query key.
 */
package com.jalvirel.demo.image_ir.sift_ir;

import com.cappuccino.log.Log;
import com.jalvirel.demo.image_ir.ImageIrUtil;
import com.jalvirel.demo.image_ir.sift.SiftUtil;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.writable.IntPairWritable;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.Pair;
import com.jalvirel.util.graphics.ImageWrapper;
import com.jalvirel.util.graphics.ImageWritable;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.DMatch;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;
import org.opencv.imgproc.Imgproc;

public class SiftIrFlannMapper extends Mapper<IntPairWritable, ImageWritable, Text, Text> {
	private String queryFileName;
	private Text outputKey;
	private Text outputValue = new Text();
	private int k;
	private ArrayList<DLPath> dlSplitPaths;
	private FeatureDetector detector;
	private DescriptorExtractor extractor;
	
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		// These indices must match the order of the job's addCacheObject calls: 0 name, 1 k, 2
		// database path.
		queryFileName = (String) context.getCacheObject(0);
		outputKey = new Text(queryFileName);
		// The Integer cached by the job is unboxed by this cast.
		k = (int) context.getCacheObject(1);
		DPath dFeatureDbPath = (DPath) context.getCacheObject(2);
		// Resolved once here, so every map call reuses the same list of local split files.
		dlSplitPaths = dFeatureDbPath.getDLSplitPaths(context.getDaemonContext());
		detector = FeatureDetector.create(FeatureDetector.SIFT);
	    extractor = DescriptorExtractor.create(DescriptorExtractor.SIFT);
	}

	@Override
	protected void map(IntPairWritable key, ImageWritable value, Context context)
			throws IOException, InterruptedException {
		// 1. 이미지를 Mat으로 변환
		ImageWrapper imageWrapper = value.get();
	    Mat matImageOrg = imageWrapper.toMat();
	    
	    // 2. gray로 변환
	    Mat matImageGray = new Mat();
	    Imgproc.cvtColor(matImageOrg, matImageGray, Imgproc.COLOR_RGB2GRAY);
	    
	    // 3. keypoint 추출
	    MatOfKeyPoint matKeyPoints = new MatOfKeyPoint();
	    detector.detect(matImageGray, matKeyPoints);
	    
	    // 4. keypoint로부터 descriptors 추출
	    Mat matQueryDescriptors = new Mat();
	    extractor.compute(matImageGray, matKeyPoints, matQueryDescriptors);
	    
	    // 5. knn match
	    HashMap<String, Integer> nameAndVoteMap = knnProcess(queryFileName, matQueryDescriptors, dlSplitPaths, k);
		
	    // 6. emit
	    for (Map.Entry<String, Integer> entry : nameAndVoteMap.entrySet()) {
	     	// For example, "img7,12" means 12 of the kept nearest matches came from img7.
	     	outputValue.set(entry.getKey() + "," + entry.getValue());
	     	context.write(outputKey, outputValue);
	    }
	}
	
	private static HashMap<String, Integer> knnProcess(String queryFileName, Mat matQueryDescriptors, ArrayList<DLPath> dlSplitPaths, int k) throws IOException {
		// There is one candidate list per query descriptor row; with 0 rows nothing is matched and
		// the returned map is empty.
		int numQueryDescriptors = matQueryDescriptors.rows();
		ArrayList<ArrayList<Pair<String, Float>>> allNameAndDistsList = new ArrayList<ArrayList<Pair<String, Float>>>();
		for (int i = 0; i < numQueryDescriptors; i++) {
			allNameAndDistsList.add(new ArrayList<Pair<String, Float>>());
		}
		
	    // 1. match
	    for (DLPath dlSplitPath : dlSplitPaths) {
	    	// 1-1) 디스크로부터 featureDB 가져오기
	    	long millisStart = System.currentTimeMillis();
	    	// Each split is loaded, matched and left behind in turn, so this loop holds only one
	    	// split's Mats at a time.
	    	Pair<ArrayList<String>, ArrayList<Mat>> featureDb = loadFeatureDb(dlSplitPath);
	    	ArrayList<String> fileNames = featureDb.first;
	    	ArrayList<Mat> matFeatures = featureDb.second;
	    	Log.e("데이터베이스 로딩 시간 : " + (System.currentTimeMillis() - millisStart));
	    	
	    	// 1-2) knnMatch
	        DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
	        matcher.add(matFeatures);
	        matcher.train();
	        
	        List<MatOfDMatch> matMatches = new ArrayList<MatOfDMatch>();
	        // knnMatch gives one list per query row with up to k matches from this split, which is
	        // why the result is indexed by i below.
	        matcher.knnMatch(matQueryDescriptors, matMatches, k);
			
			// 2. 디스크 별로 matches를 처리하여 결과 합류
	        for (int i = 0; i < numQueryDescriptors; i++) {
		        List<DMatch> matches = matMatches.get(i).toList();
		        for (DMatch match : matches) {
		        	// imgIdx is the position in matFeatures, which lines up with fileNames because
		        	// loadFeatureDb fills both lists in the same loop.
		        	String fileName = fileNames.get(match.imgIdx);
		        	float distance = match.distance;
		        	allNameAndDistsList.get(i).add(new Pair<String, Float>(fileName, distance));
		        }	
	        }
			
		}// iterate each file split
		
		// 3. 최종 vote
		HashMap<String, Integer> nameAndVoteMap = new HashMap<String, Integer>();
        for (ArrayList<Pair<String, Float>> nameAndDists : allNameAndDistsList) {
        	// Sorting each descriptor's candidates by distance merges the per-split results into
        	// one ranking.
        	Collections.sort(nameAndDists, new Comparator<Pair<String, Float>>() {
    			@Override
    			public int compare(Pair<String, Float> lhs, Pair<String, Float> rhs) {
    				// Ascending order: the smaller distance sorts first, and equal distances
    				// compare as 0.
    				return lhs.second < rhs.second ? -1 : (lhs.second.floatValue() == rhs.second.floatValue() ? 0 : 1);
    			}
        	});
        	
			// 3-1) 앞의 k개에 대하여 fileName별로 vote
			for (int i = 0; i < Math.min(k, nameAndDists.size()); i++) {
				String fileName = nameAndDists.get(i).first;
				// Votes for a file name add up over all query descriptors, so one name can gain at
				// most k votes from each descriptor.
				if (!nameAndVoteMap.containsKey(fileName)) {
					nameAndVoteMap.put(fileName, 1);
				} else {
					nameAndVoteMap.put(fileName, nameAndVoteMap.get(fileName) + 1);
				}
			}
        }// 3)
		return nameAndVoteMap;
	}
	
	private static Pair<ArrayList<String>, ArrayList<Mat>> loadFeatureDb(DLPath dlSplitPath) throws IOException {
		ArrayList<String> fileNames = new ArrayList<String>();
		ArrayList<Mat> matFeatures = new ArrayList<Mat>();
		byte[] databuffer;
		// try-with-resources closes the split file even when reading or deserializing fails.
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dlSplitPath.toFile()))) {
			// Records are read until the helper returns null at the end of the split.
			while ((databuffer = ImageIrUtil.readLengthPrefixedRecord(bis, false)) != null) {
				SiftFeatureRecord featureRecord = (SiftFeatureRecord) ByteUtil.deserialize(databuffer);
				fileNames.add(featureRecord.fileName);
				// Each record becomes one Mat of its descriptors, so each database image is a
				// single train image for the matcher.
				matFeatures.add(SiftUtil.featureToMatFeature(featureRecord.feature));
			}
		}
		return new Pair<ArrayList<String>, ArrayList<Mat>>(fileNames, matFeatures);
	}
}
