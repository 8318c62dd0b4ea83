/*
 * Merges the partial descriptors of all blocks: it sums them entry by entry and scales the total
 * so its entries add up to 1. It then quantizes the result with CEDDQuant and writes it under the
 * incoming key.
 */
package com.jalvirel.demo.image_ir.cedd;

import static com.jalvirel.demo.image_ir.cedd.CeddConst.NUM_DIMENSIONS;

import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.writable.Text;

import java.io.IOException;

import net.semanticmetadata.lire.imageanalysis.features.global.cedd.CEDDQuant;
import lib.cedd.CeddExtractor;

public class CeddReducer extends Reducer<Text, Text, Text, Text> {

	private double[] CEDD = new double[NUM_DIMENSIONS];

	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {

		/* 결과 변수 초기화 */
		for (int i = 0; i < NUM_DIMENSIONS; i++) {
			CEDD[i] = 0.0;
		}

		for (Text value : values) {
			float[] subCEDD = CeddExtractor.toFloats(value.toString(), " ");
			for (int i = 0; i < NUM_DIMENSIONS; i++) {
				CEDD[i] += subCEDD[i];
			}
		}

		// If all entries sum to 4, an entry of 1 becomes 0.25. A zero sum makes every entry NaN.
		double sum = 0.0;
		for (int i = 0; i < NUM_DIMENSIONS; i++) {
			sum += CEDD[i];
		}
		for (int i = 0; i < NUM_DIMENSIONS; i++) {
			CEDD[i] /= sum;
		}
		CEDDQuant quants = new CEDDQuant();
		double[] qCEDD = quants.Apply(CEDD);
		// Send final vector to the output

		context.write(key,
				new Text(CeddExtractor.toString(CeddExtractor.toFloats(qCEDD))));

	}
}
