/*
 * Names used by the training mapper: the convolutional and fully connected model files, training
 * and feature data files, and the graph node names used to initialize, feed, train and test the
 * fully connected part.
 */
package com.jalvirel.demo.image_ir.cnn;

public class CnnMobilenetTrainConst {

	public static final String CONV_MODEL_FILE_NAME = "mobilenet_CONV_cifar100.pb";
	public static final String FC_MODEL_FILE_NAME = "mobilenet_FC_cifar100_D800.pb";

	public static final String TRAIN_IMAGES_FILE_NAME = "train_images";
	public static final String TRAIN_LABELS_FILE_NAME = "train_labels";

	public static final String CONV_FEATURES_FILE_NAME = "CONV_FEATURES";
	public static final String ONE_HOT_LABELS_FILE_NAME = "ONE_HOT_LABELS";

	public static final String FC_INIT_NAME = "init";
	public static final String FC_INPUT_NAME = "x";
	public static final String FC_LABEL_NAME = "y";
	public static final String FC_COST_NAME = "cost";
	public static final String[] FC_TRAIN_NAME = {"train"};

	/**
	 * These match the input and output layer names in CnnMobilenetConst.
	 */
	public static final String CONV_INPUT_NAME = "input_1";
	public static final String CONV_OUTPUT_NAME = "output_node0";

	public static final String TEST_NAME = "test";

}
