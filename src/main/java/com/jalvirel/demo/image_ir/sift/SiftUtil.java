/*
 * Converts SIFT descriptors between OpenCV Mats, Feature lists and text, and picks a smaller
 * representative set from a descriptor Mat. Each descriptor is one row of NUM_DIMENSIONS values.
 * The Mat and Feature conversions copy element by element through doubles, and the string form is
 * what mappers emit. sampleRandomly keeps a random subset of rows, while sampleByKMeans starts
 * from such a subset and refines it into cluster means.
 */
package com.jalvirel.demo.image_ir.sift;

import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.demo.image_ir.sift_ir.kd_tree.Euclidean;

import java.util.ArrayList;
import java.util.HashSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class SiftUtil {
	
	/**
	 * SIFT descriptors have 128 values; every conversion here reads or writes exactly this many
	 * columns.
	 */
	public static final int NUM_DIMENSIONS = 128;
	
	public static Feature matFeatureToFeature(Mat matFeature) {
		Feature feature = new Feature(NUM_DIMENSIONS);
		for (int i = 0; i < matFeature.rows(); i++) {
			float[] descriptor = new float[NUM_DIMENSIONS];
			for (int j = 0; j < NUM_DIMENSIONS; j++) {
				// Only element 0 of each cell's channel array is read, so the Mat is treated as
				// single-channel; each double is narrowed to float.
				descriptor[j] = (float) matFeature.get(i, j)[0];
			}
			feature.add(descriptor);
		}
		return feature;
	}

	public static Mat featureToMatFeature(Feature feature) {
		// CV_32FC1 stores one float per cell, matching the float arrays held by Feature.
		Mat matFeature = new Mat(feature.size(), feature.getNumDimensions(), CvType.CV_32FC1);
		for (int i = 0; i < feature.size(); i++) {
			for (int j = 0; j < feature.getNumDimensions(); j++) {
				matFeature.put(i, j, new double[] { feature.get(i)[j] });
			}
		}
		return matFeature;
	}
	
	public static ArrayList<String> matToStrDescriptors(Mat mat) {
		ArrayList<String> strDescriptors = new ArrayList<String>();
		// 1. String 형태로 변환
	    for (int i = 0; i < mat.rows(); i++) {
	    	String strFeature = "";
	    	for (int j = 0; j < NUM_DIMENSIONS; j++) {
	    		// Each value is concatenated as a double, so a cell holding 3 becomes "3.0"; every
	    		// value, the last included, is followed by one space.
	    		strFeature += mat.get(i, j)[0];
	    		if (j < NUM_DIMENSIONS) {
	    			strFeature += " ";
	    		}
	    	}
	    	strDescriptors.add(strFeature);
	    }
	    return strDescriptors;
	}

	public static Mat strToMatDescriptors(ArrayList<String> strDescriptors) {
		Mat mat = new Mat(strDescriptors.size(), NUM_DIMENSIONS, CvType.CV_32FC1);
		// 1. Mat 형태로 변환
	    for (int i = 0; i < strDescriptors.size(); i++) {
	    	// split drops trailing empty strings, so the space after the last value adds no token;
	    	// a line with fewer than 128 tokens throws.
	    	String[] tokens = strDescriptors.get(i).split(" ");
	    	for (int j = 0; j < NUM_DIMENSIONS; j++) {
	    		mat.put(i, j, new double[] { Double.parseDouble(tokens[j]) });
	    	}
	    }
	    return mat;
	}
	
	public static Feature sampleRandomly(Mat matFeature, float samplingRatio) {
		// 1. 표본을 뽑을 개수를 결정
		int numSamples = (int) (matFeature.rows() * samplingRatio);
		// 2. Feature로 변환
		Feature feature = matFeatureToFeature(matFeature);
		int numDescriptors = feature.size();
		// 3. 중복되지 않게 랜덤으로 idxSample을 뽑는다.
		HashSet<Integer> idxSampleSet = new HashSet<Integer>();
		// The set absorbs duplicate draws, so the loop ends only once numSamples distinct indices
		// below numDescriptors exist; numSamples must not exceed numDescriptors.
		while (idxSampleSet.size() < numSamples) {
			idxSampleSet.add((int) (Math.random() * numDescriptors));
		}
		// 4. set을 list로 변환하여, 추출
		Feature sampledFeature = new Feature(feature.getNumDimensions());
		// A HashSet does not keep draw order, so the sampled descriptors come out in hash order.
		ArrayList<Integer> idxSamples = new ArrayList<Integer>(idxSampleSet);
		for (int idxSample : idxSamples) {
			sampledFeature.add(feature.get(idxSample));
		}
		// 5. 추출한 descriptor 저장
		return sampledFeature;
	}

	public static Feature sampleByKMeans(Mat matFeature, float samplingRatio, int numIterations) {
		// 1. 표본을 뽑을 개수를 결정 - k
		int k = (int) (matFeature.rows() * samplingRatio);
		// 2. Feature로 변환
		Feature feature = matFeatureToFeature(matFeature);
		Feature centroidFeature = new Feature(feature.getNumDimensions());
		
		int numDescriptors = feature.size();
		// 3. 중복되지 않게 k개 만큼 idxCentroid(feature의 idx)를 뽑는다.
		HashSet<Integer> idxCentroidSetInDescriptors = new HashSet<Integer>();
		while (idxCentroidSetInDescriptors.size() < k) {
			idxCentroidSetInDescriptors.add((int) (Math.random() * numDescriptors));
		}
		// 4. set을 list로 변환하여, centroid 생성 및 추출
		ArrayList<Integer> idxCentroidsInDescriptors = new ArrayList<Integer>(idxCentroidSetInDescriptors);
		for (int idxCentroidInDescriptors : idxCentroidsInDescriptors) {
			// The starting centroids are k distinct descriptors picked at random.
			centroidFeature.add(feature.get(idxCentroidInDescriptors));
		}
		// 5. numIterations만큼 kmeans clustering
		for (int cntIterations = 0; cntIterations < numIterations; cntIterations++) {
			// 5-1) centroid에 가장 가까운 descriptor를 묶어서 BagOfWord로 저장
			ArrayList<BagOfWord> dataSet = new ArrayList<BagOfWord>();
			for (int i = 0; i < feature.size(); i++) {
				// Strict less-than keeps the lowest-index centroid on ties; with no centroids,
				// idxClosest stays -1 and the descriptor joins no cluster.
				float minSqrDist = Float.MAX_VALUE;
				int idxClosest = -1;
				// 5-1-1) i번째 descriptor와 가장 가까운 centroid를 찾는다.
				for (int j = 0; j < centroidFeature.size(); j++) {
					float[] descriptor = feature.get(i);
					float[] centroidDescriptor = centroidFeature.get(j);
					float curSqrDist = Euclidean.sqrDist(descriptor, centroidDescriptor);
					if (curSqrDist < minSqrDist) {
						idxClosest = j;
						minSqrDist = curSqrDist;
					}
				}
				BagOfWord data = new BagOfWord(idxClosest, feature.get(i));
				dataSet.add(data);
			}// 5-1)
			// 5-2) 각 centroid에 속한 descriptor들의 평균으로 새로은 centroid로 업데이트
			for (int j = 0; j < centroidFeature.size(); j++) {
				float[] centroidDescriptor = centroidFeature.get(j);
				// A fresh array is filled, so the old centroid's values are not overwritten while
				// the sums build up.
				float[] accumulated = new float[centroidDescriptor.length];
				for (int l = 0; l < accumulated.length; l++) {
					accumulated[l] = centroidDescriptor[l];
				}
				// The old centroid counts as one member of the mean: an old value of 2 with
				// members 4 and 6 in one dimension gives (2+4+6)/3 = 4, and a centroid with no
				// members stays unchanged.
				int cntAssigned = 1;
				for (BagOfWord data : dataSet) {
					if (data.idxCentroid == j) {
						for (int l = 0; l < accumulated.length; l++) {
							accumulated[l] += data.descriptor[l];
						}
						cntAssigned++;
					}
				}
				for (int l = 0; l < accumulated.length; l++) {
					accumulated[l] /= cntAssigned;
				}
				centroidFeature.set(j, accumulated);
			}// 5-2)
		}// 5)
		
		// With numIterations 0 the result is just the random starting centroids.
		return centroidFeature;
	}
}
