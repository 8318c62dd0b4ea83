/*
 * Platform-neutral image operations, so callers such as ImageCompressor can crop and compress
 * either an Android Bitmap or an ImageIO-decoded image.
 */
package com.jalvirel.util.graphics;

import java.io.IOException;
import java.io.OutputStream;

import org.opencv.core.Mat;

public interface ImageWrapper {
	public Mat toMat();
	public int getWidth();
	public int getHeight();
	public int getPixel(int col, int row);
	public ImageWrapper toGrayscale();
	public ImageWrapper crop(int x, int y, int width, int height);
	public void compress(ImageCompressor.ImageCompressFormat compressFormat, int qualityPercent, OutputStream os) throws IOException;
}
