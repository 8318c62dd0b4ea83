/*
 * Decodes images with Android's BitmapFactory and wraps each Bitmap in an AndroidImageWrapper for
 * ImageUtil's callers.
 */
package com.jalvirel.util.graphics;

import android.graphics.BitmapFactory;

/**
 * BitmapFactory-based twin of JavaImageUtil.
 */
public class AndroidImageUtil extends ImageUtil {

	@Override
	public ImageWrapper internalDecodeByteArray(byte[] data, int offset, int length) {
		// BitmapFactory returns null for data it cannot decode, and that null is wrapped as it is.
		return new AndroidImageWrapper(BitmapFactory.decodeByteArray(data, offset, length));
	}

	@Override
	public ImageWrapper internalDecodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
		// Nothing calls it, as in JavaImageUtil.
		throw new UnsupportedOperationException();
	}

	@Override
	public ImageWrapper internalDecodeFile(String filePath) {
		return new AndroidImageWrapper(BitmapFactory.decodeFile(filePath));
	}
}
