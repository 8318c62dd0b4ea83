/*
 * Implements ImageWrapper over an Android Bitmap. toGrayscale and crop return a new wrapper around
 * a new bitmap and do not modify the wrapped one. toMat converts through OpenCV's Android
 * utilities. compress writes PNG or JPEG through a buffered stream and closes it afterwards.
 */
package com.jalvirel.util.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class AndroidImageWrapper implements ImageWrapper {

	private Bitmap image;
	
	/**
	 * Rejecting null here lets every method dereference the bitmap without checks.
	 */
	public AndroidImageWrapper(Bitmap image) {
		if (image == null) 
			throw new IllegalArgumentException();
		this.image = image;
	}

	public Bitmap getBitmap() {
		return image;
	}

	@Override
	public Mat toMat() {
		Mat imageMat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC3, new Scalar(4));
		// Copying to a mutable ARGB_8888 bitmap gives bitmapToMat the same input config whatever
		// the source bitmap uses.
		Bitmap bitmapCopied = image.copy(Bitmap.Config.ARGB_8888, true);
		Utils.bitmapToMat(bitmapCopied, imageMat);
		return imageMat;
	}
	
	@Override
	public int getWidth() {
		return image.getWidth();
	}
	
	@Override
	public int getHeight() {
		return image.getHeight();
	}
	
	@Override
	public int getPixel(int col, int row) {
		return image.getPixel(col, row);
	}
	
	@Override
	public ImageWrapper toGrayscale() {
		int width = image.getWidth();
		int height = image.getHeight();
		
		// Each of the R, G and B outputs becomes 0.3R + 0.59G + 0.11B, and alpha passes through.
		// Pure red 255 gives about 76 in all three channels.
		float[] matrix = new float[] { 
				0.3f, 0.59f, 0.11f, 0, 0, 
				0.3f, 0.59f, 0.11f, 0, 0, 
				0.3f, 0.59f, 0.11f, 0, 0, 
				0, 0, 0, 1, 0, };

		// The destination is RGB_565, so the result has no alpha and keeps only 5, 6 and 5 bits
		// per channel.
		Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		paint.setColorFilter(filter);
		canvas.drawBitmap(image, 0, 0, paint);
		
		return new AndroidImageWrapper(dest);
	}
	
	@Override
	public ImageWrapper crop(int x, int y, int width, int height) {
		return new AndroidImageWrapper(Bitmap.createBitmap(image, x, y, width, height));
	}
	
	/**
	 * Any format other than PNG or JPEG throws before anything is written.
	 */
	@Override
	public void compress(ImageCompressor.ImageCompressFormat compressFormat, int qualityPercent, OutputStream os) throws IOException {
		BufferedOutputStream bos = null;
		
		if (compressFormat == ImageCompressor.ImageCompressFormat.PNG) {
			bos = new BufferedOutputStream(os);
			image.compress(Bitmap.CompressFormat.PNG, qualityPercent, bos);
		} else if (compressFormat == ImageCompressor.ImageCompressFormat.JPEG) {
			bos = new BufferedOutputStream(os);
			image.compress(Bitmap.CompressFormat.JPEG, qualityPercent, bos);
		} else {
			throw new RuntimeException("알 수 없는 압축 알고리즘 : " + compressFormat);
		}
		
		if (bos != null) {
			// Closing the buffered stream also closes the caller's stream, so nothing can be
			// written to it after this call.
			bos.flush();
			bos.close();
		}
	}
}
