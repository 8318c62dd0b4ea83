/*
 * Describes a pixel rectangle; grid cuts an image into such rectangles that together cover every
 * pixel exactly once.
 */
package com.jalvirel.util.graphics;

import java.util.LinkedList;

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

	/**
	 * An image of width x height cut into numRowBlocks x numColBlocks blocks, row by row. Block
	 * sizes are floored, and the last column and row of blocks also take the leftover pixels: a
	 * width of 1000 in 3 columns gives blocks of 333, 333 and 334 columns.
	 */
	public static LinkedList<BlockMeta> grid(int width, int height, int numRowBlocks, int numColBlocks) {
		// For positive sizes the floor equals integer division, and the remainder goes to the last
		// column.
		int blockWidth = (int) Math.floor((double) width / numColBlocks);
		int blockHeight = (int) Math.floor((double) height / numRowBlocks);
		LinkedList<BlockMeta> blockMetas = new LinkedList<BlockMeta>();
		for (int row = 0; row < numRowBlocks; row++) {
			for (int col = 0; col < numColBlocks; col++) {
				int offsetX = col * blockWidth;
				int offsetY = row * blockHeight;
				// Blocks are in row-major order: block (row, col) sits at index row * numColBlocks
				// + col. A height of 10 in 4 rows gives heights of 2, 2, 2 and 4.
				blockMetas.add(new BlockMeta(offsetX, offsetY,
						col == numColBlocks - 1 ? width - offsetX : blockWidth,
						row == numRowBlocks - 1 ? height - offsetY : blockHeight));
			}
		}
		return blockMetas;
	}
}
