/*
 * Ordered list of a DFS file's splits, kept in the NameNode's table and read front to back by
 * DReader; get throws for an index outside 0 to size-1.
 */
package com.jalvirel.fs.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The splits of one DFS file, in order.
 */
public class DSplits implements Serializable, Iterable<DSplit> {
	private static final long serialVersionUID = 1L;

	private final ArrayList<DSplit> splits = new ArrayList<DSplit>();

	public void add(DSplit split) {
		splits.add(split);
	}

	public DSplit get(int index) {
		return splits.get(index);
	}

	public int size() {
		return splits.size();
	}

	@Override
	public Iterator<DSplit> iterator() {
		return splits.iterator();
	}
}
