package com.jalvirel.util.graphics;

/**
 * A rectangle of an image: its top-left corner and size in pixels.
 */
public class BlockMeta {
	public int x;
	public int y;
	public int width;
	public int height;

	public BlockMeta(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
