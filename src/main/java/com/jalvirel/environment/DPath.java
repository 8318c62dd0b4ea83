package com.jalvirel.environment;

import java.io.Serializable;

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
		return new DPath(String.join("/", names));
	}

	@Override
	public boolean equals(Object o) {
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
