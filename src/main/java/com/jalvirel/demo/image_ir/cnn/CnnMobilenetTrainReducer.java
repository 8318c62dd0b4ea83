/*
 * Averages the weight vectors produced by the map tasks. Each value is dequantized from one byte
 * per weight and summed element by element into the first vector. The sum is divided by the mapper
 * count, quantized back with the same parameters, and written as the single output record.
 */
package com.jalvirel.demo.image_ir.cnn;

import com.cappuccino.log.Log;
import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.writable.LongWritable;
import com.jalvirel.mapreduce.writable.NullWritable;

import java.io.IOException;

public class CnnMobilenetTrainReducer extends Reducer<LongWritable, UnsafeText, NullWritable, UnsafeText> {

	/**
	 * Quantization settings: one byte per weight, over the range -5 to 5, scaled by 10^4 before
	 * mapping. The same values both decode the inputs and encode the result.
	 */
	private static final int Q_UNIT_BYTE_SIZE = 1;
	private static final int Q_MIN = -5;
	private static final int Q_MAX = 5;
	private static final int Q_PRECISION = 4;

	@Override
	protected void reduce(LongWritable key, Iterable<UnsafeText> values, Context context) throws IOException, InterruptedException {
		long reduceStart = System.currentTimeMillis();
		Log.i("Reduce Start");
		
		float[] avgCombinedWeights = null;
		int cntMappers = 0;
		long trans1Start = 0;
		long trans1Finish = 0;
		for (UnsafeText value : values) {
			trans1Start = System.currentTimeMillis();
			float[] combinedWeights = QuantizationUtil.dequantize(value.getBytes(), Q_UNIT_BYTE_SIZE, Q_MIN, Q_MAX, Q_PRECISION);
			trans1Finish = System.currentTimeMillis();
			
			
			if (avgCombinedWeights != null) {
				for (int i = 0; i < combinedWeights.length; i++) {
					avgCombinedWeights[i] += combinedWeights[i];
				}
			} else {
				// The first vector becomes the accumulator, so later vectors must be at least as
				// long as it.
				avgCombinedWeights = combinedWeights;
			}

			++cntMappers;
		}

		for (int i = 0; i < avgCombinedWeights.length; i++) {
			// For example, two mappers sending 1.0 and 2.0 give a sum of 3.0 and an average of
			// 1.5.
			avgCombinedWeights[i] /= cntMappers;
		}

		long trans2Start = System.currentTimeMillis();
		byte[] avgCombinedWeightsBytes = QuantizationUtil.quantize(avgCombinedWeights, Q_UNIT_BYTE_SIZE, Q_MIN, Q_MAX, Q_PRECISION);
		long trans2Finish = System.currentTimeMillis();
		Log.e((trans2Finish - trans2Start) + (trans1Finish - trans1Start));
		
		Log.i("Reduce Time: " + (System.currentTimeMillis() - reduceStart));

		context.write(NullWritable.get(), new UnsafeText(avgCombinedWeightsBytes));
	}

}
