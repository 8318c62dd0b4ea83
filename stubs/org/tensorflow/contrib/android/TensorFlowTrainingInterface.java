/*
 * Builds on the inference interface from a model stream; statistics string is always empty.
 */
package org.tensorflow.contrib.android;

import java.io.InputStream;

/**
 * Stand-in for the Android training class over libtensorflow: the inference calls, with targets
 * on run, and the public runner whose fetches gather across its runs until the next run.
 */
public class TensorFlowTrainingInterface extends TensorFlowInferenceInterface {

	public TensorFlowTrainingInterface(InputStream model) {
		super(model);
	}

	/**
	 * Run statistics are not collected here.
	 */
	public String getStatString() {
		return "";
	}
}
