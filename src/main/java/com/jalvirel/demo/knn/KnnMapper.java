/*
 * Scores every stored image feature against one target descriptor and funnels all scores to a
 * single reducer. setup reads the target from cache object 0, which map then uses to size the
 * decoding and to score; each call decodes one record and writes "id,similarity" under one
 * constant key, so one reduce call sees every candidate.
 */
package com.jalvirel.demo.knn;

import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.demo.image_ir.ImageIrUtil;
import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.writable.BytesWritable;
import com.jalvirel.mapreduce.writable.NullWritable;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.Pair;

import java.io.IOException;

public class KnnMapper extends Mapper<NullWritable, BytesWritable, Text, Text> {

	private float[]						targetDescriptor;

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		super.setup(context);
		
		targetDescriptor = (float[]) context.getCacheObject(0);
	}

	@Override
	protected void map(NullWritable key, BytesWritable value, Context context)
			throws IOException, InterruptedException {
		// The target's length tells the decoder how many floats each descriptor holds.
		Pair<Integer, Feature> pair = ImageIrUtil.deserializeFeature(value.getBytes(),
				targetDescriptor.length);

		int imageId = pair.first;
		Feature feature = pair.second;

		// exhaustively compute a similarity between a target image and a given candidate
		// For simplicity, compute only (first) descriptor similarity
		float similarity = computeSimilarity(targetDescriptor, feature.get(0));

		// only need a single key
		context.write(new Text("knn_key"), new Text(imageId + "," + similarity));
	}

	/**
	 * Tanimoto ratio dot/(|a|²+|b|²−dot): [1,0] against [1,1] gives ii=1, jj=2, ij=1, so
	 * 1/(1+2−1)=0.5, and identical non-zero vectors give 1.
	 */
	private static float computeSimilarity(float[] lhs, float[] rhs) {
		if (lhs.length != rhs.length)
			throw new RuntimeException();

		float term_ii = 0;
		float term_jj = 0;
		float term_ij = 0;
		for (int i = 0; i < lhs.length; i++) {
			term_ii += lhs[i] * lhs[i];
			term_jj += rhs[i] * rhs[i];
			term_ij += lhs[i] * rhs[i];
		}

		return term_ij / (term_ii + term_jj - term_ij);
	}
}
