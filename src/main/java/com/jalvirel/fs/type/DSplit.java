/*
 * hostIds and length are public fields, and the NameNode grows length in place when it appends.
 */
package com.jalvirel.fs.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One piece of a DFS file: the hosts that hold it, its file name in their stores, its length.
 */
public class DSplit implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final AtomicLong counter = new AtomicLong();

	public ArrayList<String> hostIds;
	public long length;
	private final String splitFileName;

	/**
	 * The name swaps '/' for '_' and adds the time and a process-wide counter, so splits made in
	 * the same millisecond still differ: "/a/b" gives "_a_b_<millis>_<n>".
	 */
	public DSplit(String pathName, ArrayList<String> hostIds, long length) {
		this.hostIds = hostIds;
		this.length = length;
		// unique, so that the splits a path held before are deleted without touching new ones
		this.splitFileName = pathName.replace('/', '_') + "_" + System.currentTimeMillis() + "_" + counter.incrementAndGet();
	}

	public String getSplitFileName() {
		return splitFileName;
	}
}
