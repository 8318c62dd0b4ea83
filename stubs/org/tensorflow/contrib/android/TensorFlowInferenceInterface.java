package org.tensorflow.contrib.android;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.tensorflow.Graph;
import org.tensorflow.Operation;
import org.tensorflow.Session;
import org.tensorflow.Tensor;

/**
 * Stand-in for TensorFlow's Android inference class, whose native library exists for Android
 * only: the same calls over libtensorflow's Graph and Session. A graph comes from a stream; feeds
 * gather until run, which keeps what it fetched for fetch.
 */
public class TensorFlowInferenceInterface {
	private final Graph graph;
	private final Session session;
	/**
	 * The runner that the next run uses; a fresh one after every run.
	 */
	public Session.Runner runner;

	private final ArrayList<Tensor<?>> feedTensors = new ArrayList<Tensor<?>>();
	private List<String> fetchNames = new ArrayList<String>();
	private List<Tensor<?>> fetchTensors = new ArrayList<Tensor<?>>();

	public TensorFlowInferenceInterface(InputStream model) {
		graph = new Graph();
		try {
			graph.importGraphDef(IOUtils.toByteArray(model));
			model.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		session = new Session(graph);
		runner = session.runner();
	}

	public void feed(String inputName, float[] src, long... dims) {
		Tensor<Float> tensor = Tensor.create(dims, FloatBuffer.wrap(src));
		feedTensors.add(tensor);
		runner.feed(inputName, tensor);
	}

	public void run(String[] outputNames, boolean enableStats) {
		run(outputNames, new String[0], enableStats);
	}

	/**
	 * Runs the targets too; enableStats is not supported here and ignored.
	 */
	public void run(String[] outputNames, String[] targetNames, boolean enableStats) {
		closeFetches();
		for (String outputName : outputNames) {
			runner.fetch(outputName);
		}
		for (String targetName : targetNames) {
			runner.addTarget(targetName);
		}
		try {
			fetchTensors = runner.run();
			fetchNames = Arrays.asList(outputNames);
		} finally {
			for (Tensor<?> tensor : feedTensors) {
				tensor.close();
			}
			feedTensors.clear();
			runner = session.runner();
		}
	}

	public void fetch(String outputName, float[] dst) {
		// A name not passed to the last run fails with IndexOutOfBoundsException here, where
		// TensorFlow's class throws a RuntimeException naming the node.
		fetchTensors.get(fetchNames.indexOf(outputName)).writeTo(FloatBuffer.wrap(dst));
	}

	public Operation graphOperation(String operationName) {
		// An unknown name gives null here, as Graph.operation does; TensorFlow's own class throws
		// a RuntimeException instead.
		return graph.operation(operationName);
	}

	private void closeFetches() {
		for (Tensor<?> tensor : fetchTensors) {
			tensor.close();
		}
		fetchTensors = new ArrayList<Tensor<?>>();
	}

	public void close() {
		closeFetches();
		session.close();
		graph.close();
	}
}
