/*
 * Builds TensorFlow graphs through the Java graph API and writes their GraphDef bytes to Lfs,
 * along with raw training image and label files, so the CNN code runs without real models.
 * constant, op and placeholder wrap Graph.opBuilder, and the two write methods assemble graphs
 * from them. main writes every file under the root given as its first argument.
 */
package com.jalvirel.demo.image_ir.cnn;

import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Lfs;

import java.nio.ByteBuffer;

import org.tensorflow.DataType;
import org.tensorflow.Graph;
import org.tensorflow.Operation;
import org.tensorflow.Output;
import org.tensorflow.Shape;
import org.tensorflow.Tensor;

/**
 * Tiny models of the shapes and node names the code uses, made with libtensorflow's graph
 * builder, and the training files.
 */
public class TfModels {

	/**
	 * Writes all of them into the root folder given.
	 */
	public static void main(String[] args) {
		// Set first so that every Lfs write below goes under that root.
		com.jalvirel.environment.Environment.ROOT_DIR = new java.io.File(args[0]);
		writeFeatureModel(CnnMobilenetConst.MODEL_FILE_NAME);
		writeFeatureModel(CnnMobilenetTrainConst.CONV_MODEL_FILE_NAME);
		writeFcModel(CnnMobilenetTrainConst.FC_MODEL_FILE_NAME);
		writeTrainingFiles();
	}

	private static Output<?> constant(Graph g, String name, Object value) {
		// The tensor is closed as soon as the Const op has been built from it.
		try (Tensor<?> t = Tensor.create(value)) {
			return g.opBuilder("Const", name).setAttr("dtype", t.dataType()).setAttr("value", t).build().output(0);
		}
	}

	private static Output<?> op(Graph g, String type, String name, Output<?>... inputs) {
		org.tensorflow.OperationBuilder builder = g.opBuilder(type, name);
		for (Output<?> input : inputs) builder.addInput(input);
		// Only output 0 is returned, which is all that each op built here needs.
		return builder.build().output(0);
	}

	private static Output<?> placeholder(Graph g, String name, long... dims) {
		return g.opBuilder("Placeholder", name).setAttr("dtype", DataType.FLOAT)
				.setAttr("shape", Shape.make(dims[0], java.util.Arrays.copyOfRange(dims, 1, dims.length))).build().output(0);
	}

	/**
	 * input_1 [1, 224, 224, 3] to output_node0 [1, 1, 1, 1024]: the image's channel means times a
	 * fixed 3 x 1024 matrix.
	 */
	public static void writeFeatureModel(String fileName) {
		try (Graph g = new Graph()) {
			Output<?> input = placeholder(g, "input_1", 1, 224, 224, 3);
			// Averaging over axes 1 and 2 (height and width) leaves [1, 3]. MatMul with [3, 1024]
			// gives [1, 1024], which is reshaped to [1, 1, 1, 1024].
			Output<?> means = op(g, "Mean", "means", input, constant(g, "axes", new int[] { 1, 2 }));
			float[][] weights = new float[3][1024];
			for (int c = 0; c < 3; c++) {
				// weights[c][i] = sin(c × 1024 + i), for example weights[1][0] = sin(1024), the
				// term CnnTest checks.
				for (int i = 0; i < 1024; i++) weights[c][i] = (float) Math.sin(c * 1024 + i);
			}
			Output<?> features = op(g, "MatMul", "features", means, constant(g, "weights", weights));
			op(g, "Reshape", "output_node0", features, constant(g, "shape", new int[] { 1, 1, 1, 1024 }));
			Lfs.get().write(LPath.create(fileName), g.toGraphDef(), false);
		}
	}

	/**
	 * The fully connected layers 1024-1000-800-100: init assigns the weights_in and bias_in feeds to
	 * the variables; train takes one step down the gradient of cost = the half sum of the
	 * variables' squares (the gradient of a variable is the variable), at a rate of one half.
	 */
	public static void writeFcModel(String fileName) {
		try (Graph g = new Graph()) {
			String[] names = { "weights_1", "weights_2", "weights_3", "bias_1", "bias_2", "bias_3" };
			long[][] shapes = { { 1024, 1000 }, { 1000, 800 }, { 800, 100 }, { 1000 }, { 800 }, { 100 } };
			org.tensorflow.OperationBuilder init = g.opBuilder("NoOp", "init");
			org.tensorflow.OperationBuilder train = g.opBuilder("NoOp", "train");
			Output<?> rate = constant(g, "rate", 0.5f);
			Output<?>[] variables = new Output<?>[6];
			Output<?>[] squares = new Output<?>[6];
			for (int v = 0; v < 6; v++) {
				Shape shape = Shape.make(shapes[v][0], java.util.Arrays.copyOfRange(shapes[v], 1, shapes[v].length));
				variables[v] = g.opBuilder("VariableV2", names[v]).setAttr("dtype", DataType.FLOAT).setAttr("shape", shape).build().output(0);
				// Each feed is named by replacing "_" with "_in_", so weights_1 is fed from
				// weights_in_1.
				Output<?> feed = placeholder(g, names[v].replace("_", "_in_"), shapes[v]);
				init.addControlInput(g.opBuilder("Assign", "assign_" + names[v]).addInput(variables[v]).addInput(feed).build());
				// With the variable passed as its own gradient, one step sets v to v - 0.5 × v = v
				// / 2.
				train.addControlInput(g.opBuilder("ApplyGradientDescent", "step_" + names[v]).addInput(variables[v]).addInput(rate).addInput(variables[v]).build());
				Output<?> square = op(g, "Square", "square_" + names[v], variables[v]);
				// Sums over every axis: {0, 1} for the three matrices and {0} for the three
				// biases.
				squares[v] = op(g, "Sum", "sum_" + names[v], square, constant(g, "axes_" + names[v], v < 3 ? new int[] { 0, 1 } : new int[] { 0 }));
			}
			init.build();
			train.build();
			// Empty NoOps, so a lookup of these names finds an op that does nothing.
			g.opBuilder("NoOp", "init_w_1").build();
			g.opBuilder("NoOp", "init_b_1").build();
			Operation cost = g.opBuilder("AddN", "cost_sum").addInputList(squares).build();
			// cost is 0.5 × the sum of all six sums of squares.
			op(g, "Mul", "cost", cost.output(0), rate);

			// x has shape [-1, 1024]; features = relu(x · weights_1 + bias_1).
			Output<?> x = placeholder(g, "x", -1, 1024);
			placeholder(g, "y", -1, 100);
			op(g, "Relu", "features", op(g, "Add", "layer_1", op(g, "MatMul", "product_1", x, variables[0]), variables[3]));
			Lfs.get().write(LPath.create(fileName), g.toGraphDef(), false);
		}
	}

	/**
	 * 160 images of 224 x 224 x 3 big-endian floats, and their labels.
	 */
	public static void writeTrainingFiles() {
		// 160 × 224 × 224 × 3 floats × 4 bytes = 96,337,920 bytes. ByteBuffer writes big-endian by
		// default.
		ByteBuffer images = ByteBuffer.allocate(160 * 224 * 224 * 3 * 4);
		StringBuilder labels = new StringBuilder();
		for (int n = 0; n < 160; n++) {
			// The value depends on the image and the channel only, for example (2 × 7 + 1) % 255 =
			// 15 for image 2's second channel.
			for (int i = 0; i < 224 * 224 * 3; i++) images.putFloat((n * 7 + i % 3) % 255);
			// n % 100 keeps labels from 0 to 99, one for each of the 100 columns of weights_3.
			labels.append(n % 100).append('\n');
		}
		Lfs.get().write(LPath.create("train_images"), images.array(), false);
		Lfs.get().write(LPath.create("train_labels"), labels.toString().getBytes(), false);
	}
}
