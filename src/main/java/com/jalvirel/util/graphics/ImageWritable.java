/*
 * A mutable holder for one ImageWrapper; get returns null before any set.
 */
package com.jalvirel.util.graphics;

/**
 * Holds one image block as a record value.
 */
public class ImageWritable {
	private ImageWrapper image;

	public void set(ImageWrapper image) {
		this.image = image;
	}

	public ImageWrapper get() {
		return image;
	}
}
