/*
 * Path relative to a base folder, resolved to a File when asked.
 */
package com.jalvirel.environment;

import java.io.File;

/**
 * A file of this host's user folder, named relative to Environment.ROOT_DIR.
 */
public class LPath {
	private final String relativePath;

	protected LPath(String relativePath) {
		this.relativePath = relativePath;
	}

	public static LPath create(String name) {
		return new LPath(name);
	}

	/**
	 * Subclasses override this to change the base folder, as DLPath does with the dfs folder.
	 */
	protected File getBaseDir() {
		return Environment.ROOT_DIR;
	}

	public File toFile() {
		// Resolved on every call, so a change of the base folder also applies to existing paths.
		return new File(getBaseDir(), relativePath);
	}

	public String getAbsolutePath() {
		return toFile().getAbsolutePath();
	}

	public String getRelativePath() {
		return relativePath;
	}

	@Override
	public String toString() {
		return getAbsolutePath();
	}
}
