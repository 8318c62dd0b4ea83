/*
 * Path type for the files of this host's DFS store.
 */
package com.jalvirel.environment;

import java.io.File;

/**
 * A file of this host's DFS store: split files and metadata, under the root's "dfs" folder.
 */
public class DLPath extends LPath {
	public static final String DFS_DIR_NAME = "dfs";

	private DLPath(String relativePath) {
		super(relativePath);
	}

	public static DLPath create(String name) {
		return new DLPath(name);
	}

	@Override
	protected File getBaseDir() {
		// Read on every call, so the path follows the current Environment.ROOT_DIR, giving
		// ROOT_DIR/dfs/name.
		return new File(Environment.ROOT_DIR, DFS_DIR_NAME);
	}
}
