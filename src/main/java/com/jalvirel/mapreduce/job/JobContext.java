/*
 * Holds everything a Job sets before it starts and everything its tasks read back. It is
 * serialized whole into every RUN_MAP_TASKS request, so cache objects and values must be
 * serializable too. The fields are package-private: Job in this package writes them, and code
 * elsewhere uses the public getters.
 */
package com.jalvirel.mapreduce.job;

import com.jalvirel.environment.DPath;
import com.jalvirel.mapreduce.input.LineRecordReader;
import com.jalvirel.mapreduce.input.RecordReader;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.output.TextRecordWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * What a job is: its classes, input, cache objects and values. It travels to every host that runs
 * map tasks.
 */
public class JobContext implements Serializable {
	private static final long serialVersionUID = 1L;

	String name;
	DPath dInputPath;
	@SuppressWarnings("rawtypes")
	Class<? extends RecordReader> clsRecordReader = LineRecordReader.class;
	@SuppressWarnings("rawtypes")
	Class<? extends RecordWriter> clsRecordWriter = TextRecordWriter.class;
	Class<?> clsMapper;
	Class<?> clsCombiner;
	Class<?> clsReducer;
	Class<?> clsMapOutputKey;
	Class<?> clsMapOutputValue;
	Class<?> clsOutputKey;
	Class<?> clsOutputValue;
	/**
	 * Stays Integer.MAX_VALUE unless setNumMapTasks changes it.
	 */
	int numMapTasks = Integer.MAX_VALUE;
	boolean replicatesOutputFully = false;
	final ArrayList<Object> cacheObjects = new ArrayList<Object>();
	final ArrayList<DPath> dCacheFilePaths = new ArrayList<DPath>();
	final HashMap<String, Object> values = new HashMap<String, Object>();

	JobContext(String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		// Uses containsKey rather than a null check, so a key set to null returns null, not the
		// default. The cast is unchecked, so a value of the wrong type fails only where the caller
		// uses the result.
		return values.containsKey(key) ? (T) values.get(key) : defaultValue;
	}

	public Object getCacheObject(int index) {
		return cacheObjects.get(index);
	}

	@SuppressWarnings("rawtypes")
	public Class<? extends RecordReader> getRecordReaderClass() {
		return clsRecordReader;
	}

	public Class<?> getMapperClass() {
		return clsMapper;
	}

	public Class<?> getCombinerClass() {
		return clsCombiner;
	}

	public Class<?> getMapOutputKeyClass() {
		// Falls back to the output key class when no map output key class was set, so a job whose
		// map and reduce output share types sets them once; the value class below works the same
		// way.
		return clsMapOutputKey != null ? clsMapOutputKey : clsOutputKey;
	}

	public Class<?> getMapOutputValueClass() {
		return clsMapOutputValue != null ? clsMapOutputValue : clsOutputValue;
	}

	public int getNumMapTasks() {
		return numMapTasks;
	}
}
