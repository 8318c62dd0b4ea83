/*
 * A Serializable pair made of a file path and the id of the host holding that file, stored as
 * values in the id-to-meta map.
 */
package com.jalvirel.image_db;

import java.io.Serializable;

public class ImageMeta implements Serializable {
	private static final long serialVersionUID = -4493041963650518443L;

	/* Fields */
	public String filePath;
	public String fileHostId;
	
	/* Constructors */
	public ImageMeta(String filePath, String fileHostId) {
		this.filePath = filePath;
		this.fileHostId = fileHostId;
	}
}
