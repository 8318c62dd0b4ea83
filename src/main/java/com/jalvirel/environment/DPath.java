/*
 * Names a file of the distributed file system by a slash-joined string. Paths are compared by
 * value, and a path can list which of its splits lie on this host.
 */
package com.jalvirel.environment;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A path of the distributed file system, such as "input/image_input".
 */
public class DPath implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String path;

	private DPath(String path) {
		this.path = path;
	}

	public static DPath create(String... names) {
		// create("input", "image_input") gives "input/image_input".
		return new DPath(String.join("/", names));
	}

	/**
	 * The local paths of the splits of this path that this host holds, in split order.
	 */
	public ArrayList<DLPath> getDLSplitPaths(DaemonContext daemonContext) {
		ArrayList<DLPath> dlSplitPaths = new ArrayList<DLPath>();
		// Asks the DFS for the path's splits; the call waits for the answer.
		DSplits dSplits = Dfs.get(daemonContext).find(this);
		// A missing path gives an empty list rather than null.
		if (dSplits != null) {
			for (DSplit dSplit : dSplits) {
				// Keeps only the splits whose host list includes this host's id.
				if (dSplit.hostIds.contains(daemonContext.getChannelHouse().getHostId())) {
					dlSplitPaths.add(DLPath.create(dSplit.getSplitFileName()));
				}
			}
		}
		return dlSplitPaths;
	}

	@Override
	public boolean equals(Object o) {
		// Two paths are equal when their joined strings are equal; hashCode follows the same
		// string.
		return o instanceof DPath && path.equals(((DPath) o).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
