/*
 * Turns one image block into a partial descriptor. It decodes the compressed block bytes, copies
 * the pixels row by row into an int array, and lets CeddExtractor.subExtract fill a 144-entry
 * vector. The result is emitted as text under one fixed key.
 */
package com.jalvirel.demo.image_ir.cedd;

import static com.jalvirel.demo.image_ir.cedd.CeddConst.NUM_DIMENSIONS;

import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.writable.BytesWritable;
import com.jalvirel.mapreduce.writable.IntPairWritable;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.graphics.ImageUtil;
import com.jalvirel.util.graphics.ImageWrapper;

import java.io.IOException;

import lib.cedd.CeddExtractor;

public class CeddMapper extends
		Mapper<IntPairWritable, BytesWritable, Text, Text> {

	/**
	 * Reused by every map call and cleared at its start, so no values from the previous block
	 * remain when subExtract fills it.
	 */
	private double[] CEDD = new double[NUM_DIMENSIONS];

	private Text outputKey = new Text("cedd_key");
	private Text outputValue = new Text();

	@Override
	protected void map(IntPairWritable key, BytesWritable value, Context context)
			throws IOException, InterruptedException {

		/* 결과 변수 초기화 */
		for (int i = 0; i < NUM_DIMENSIONS; i++) {
			CEDD[i] = 0.0;
		}

		int blockWidth = key.getFirst();
		int blockHeight = key.getSecond();
		ImageWrapper image = ImageUtil.decodeByteArray(value.getBytes(), 0,
				value.getLength());
		int[] pixels = new int[blockWidth * blockHeight];
		// Pixel (col, row) lands at row * blockWidth + col; in a block 3 wide, (1, 2) goes to
		// index 7.
		for (int i = 0, row = 0; row < blockHeight; row++) {
			for (int col = 0; col < blockWidth; col++) {
				pixels[i++] = image.getPixel(col, row);
			}
		}

		CeddExtractor.subExtract(blockWidth, blockHeight, pixels, CEDD);
		outputValue.set(CeddExtractor.toString(CeddExtractor.toFloats(CEDD)));

		context.write(outputKey, outputValue);
	}
}
