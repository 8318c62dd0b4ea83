/*
 * Constants for loading and feeding a MobileNet graph: model file, layer names, input size, mean
 * and scale, and output dimension count.
 */
package com.jalvirel.demo.image_ir.cnn;

public class CnnMobilenetConst {

	public static final int NUM_DIMENSIONS = 1024;

	public static final String MODEL_FILE_NAME = "mobilenet_model.pb";
	public static final String INPUT_LAYER_NAME = "input_1";
	public static final String OUTPUT_LAYER_NAME = "output_node0";

	public static final int INPUT_SIZE = 224;
	public static final int IMAGE_MEAN = 117;
	public static final float IMAGE_STD = 1;

}
