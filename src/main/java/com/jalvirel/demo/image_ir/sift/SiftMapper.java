/*
 * Turns each input image into lines of SIFT descriptor text. setup builds the detector and
 * extractor once per mapper and fixes the output key to cache object 0. map converts the image to
 * grayscale, detects keypoints and computes one 128-value descriptor per keypoint. It writes each
 * descriptor as a space-separated string, all under that same key.
 */
package com.jalvirel.demo.image_ir.sift;

import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.writable.IntPairWritable;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.graphics.ImageWritable;

import java.io.IOException;
import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.FeatureDetector;
import org.opencv.imgproc.Imgproc;

public class SiftMapper extends Mapper<IntPairWritable, ImageWritable, Text, Text> {
	private Text outputKey;
	/**
	 * Reused for every write; set replaces its text before each context.write.
	 */
	private Text outputValue = new Text();
	private FeatureDetector detector;
	private DescriptorExtractor extractor;
	
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		String queryFileName = (String) context.getCacheObject(0);
		outputKey = new Text(queryFileName);
	    detector = FeatureDetector.create(FeatureDetector.SIFT);
	    extractor = DescriptorExtractor.create(DescriptorExtractor.SIFT);
	}

	@Override
	protected void map(IntPairWritable key, ImageWritable value, Context context)
			throws IOException, InterruptedException {
		// 1. 이미지를 Mat으로 변환
	    Mat matImageOrg = value.get().toMat();
	    
	    // 2. gray로 변환
	    Mat matImageGray = new Mat();
	    Imgproc.cvtColor(matImageOrg, matImageGray, Imgproc.COLOR_RGB2GRAY);
	    
	    // 3. keypoint 추출
	    MatOfKeyPoint matKeyPoints = new MatOfKeyPoint();
	    // An image with no keypoints gives an empty descriptor Mat, so nothing is emitted for it.
	    detector.detect(matImageGray, matKeyPoints);
		
	    // 4. keypoint로부터 descriptors 추출
	    Mat matQueryDescriptors = new Mat();
	    extractor.compute(matImageGray, matKeyPoints, matQueryDescriptors);
		
		// 5. string descriptor 배열로 변환
	    // 5-1) String descriptor로 변환
	    ArrayList<String> strDescriptors = SiftUtil.matToStrDescriptors(matQueryDescriptors);
		    
	    // 6. emit
	    for (int i = 0; i < strDescriptors.size(); i++) {
	    	// One record per descriptor row: an image with 250 keypoints produces 250 values under
	    	// the one key.
	    	outputValue.set(strDescriptors.get(i));
	    	context.write(outputKey, outputValue);
	    }
	}
}
