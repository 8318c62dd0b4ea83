/*
 * Fixes the descriptor length, 144, that the mapper and reducer arrays use.
 */
package com.jalvirel.demo.image_ir.cedd;

public class CeddConst {
	public static final int NUM_DIMENSIONS = 144;
	public static final int BLOCK_SIZE = 200;
}
