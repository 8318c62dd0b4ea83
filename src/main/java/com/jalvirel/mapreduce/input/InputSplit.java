/*
 * Built by TaskTracker for each split file name and passed to the record reader's constructor.
 */
package com.jalvirel.mapreduce.input;

import com.jalvirel.environment.DLPath;

/**
 * A split a map task reads, at its file in this host's store.
 */
public class InputSplit {
	public final DLPath finalAccessPath;

	public InputSplit(DLPath finalAccessPath) {
		this.finalAccessPath = finalAccessPath;
	}
}
