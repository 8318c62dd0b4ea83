package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for the Android-only part of OpenCV's Java API (its Android build is not served):
 * bitmapToMat copies an ARGB_8888 Bitmap into an RGBA CV_8UC4 Mat.
 */
public class Utils {
	public static void bitmapToMat(Bitmap bitmap, Mat mat) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// Colours come unpremultiplied from getPixels; OpenCV copies premultiplied memory unless
		// asked otherwise.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		byte[] rgba = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++) {
			int argb = pixels[i];
			rgba[i * 4] = (byte) (argb >> 16);
			rgba[i * 4 + 1] = (byte) (argb >> 8);
			rgba[i * 4 + 2] = (byte) argb;
			rgba[i * 4 + 3] = (byte) (argb >> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}
}
