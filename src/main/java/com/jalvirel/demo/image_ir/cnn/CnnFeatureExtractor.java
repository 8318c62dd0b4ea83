/*
 * Turns a Bitmap into a CNN output vector using TensorFlow's Android inference interface. create
 * loads the graph and sizes the output from the output operation's shape. extract scales and
 * normalises the image, feeds it in, runs the graph and fetches the output into a fresh array.
 */
package com.jalvirel.demo.image_ir.cnn;

import android.graphics.Bitmap;

import java.io.InputStream;

import org.tensorflow.Shape;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * A CNN's output for an image: the image is scaled to inputSize x inputSize and fed as
 * [1, size, size, 3] RGB values of (v - imageMean) / imageStd.
 */
public class CnnFeatureExtractor {
	private TensorFlowInferenceInterface inferenceInterface;
	private int inputSize;
	private int imageMean;
	private float imageStd;
	private String inputName;
	private String outputName;
	private int numOutputs;

	/**
	 * Private, so create is the only way to build an instance.
	 */
	private CnnFeatureExtractor() {
	}

	public static CnnFeatureExtractor create(InputStream model, int inputSize, int imageMean, float imageStd, String inputName, String outputName) {
		CnnFeatureExtractor fe = new CnnFeatureExtractor();
		fe.inferenceInterface = new TensorFlowInferenceInterface(model);
		fe.inputSize = inputSize;
		fe.imageMean = imageMean;
		fe.imageStd = imageStd;
		fe.inputName = inputName;
		fe.outputName = outputName;

		// as many values as the output's known dimensions hold
		Shape shape = fe.inferenceInterface.graphOperation(outputName).output(0).shape();
		fe.numOutputs = 1;
		for (int i = 0; i < shape.numDimensions(); i++) {
			// A dimension TensorFlow reports as unknown (-1) counts as 1, so the shape [-1, 1000]
			// gives 1 * 1 * 1000 = 1000 values.
			fe.numOutputs *= Math.max(1, (int) shape.size(i));
		}
		return fe;
	}

	public float[] extract(Bitmap image) {
		Bitmap scaled = Bitmap.createScaledBitmap(image, inputSize, inputSize, true);
		int[] pixels = new int[inputSize * inputSize];
		// Fills pixels row by row with packed ARGB ints, using inputSize as the row stride.
		scaled.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);

		float[] input = new float[pixels.length * 3];
		for (int i = 0; i < pixels.length; i++) {
			// Takes red, green and blue and drops alpha. With imageMean 128 and imageStd 128, a
			// red value of 255 becomes (255 - 128) / 128 = 0.9921875.
			input[i * 3] = (((pixels[i] >> 16) & 0xFF) - imageMean) / imageStd;
			input[i * 3 + 1] = (((pixels[i] >> 8) & 0xFF) - imageMean) / imageStd;
			input[i * 3 + 2] = ((pixels[i] & 0xFF) - imageMean) / imageStd;
		}

		// The values are interleaved per pixel, matching the shape [1, inputSize, inputSize, 3].
		inferenceInterface.feed(inputName, input, 1, inputSize, inputSize, 3);
		inferenceInterface.run(new String[] { outputName }, false);
		float[] output = new float[numOutputs];
		inferenceInterface.fetch(outputName, output);
		return output;
	}
}
