/*
 * JVM backend for ImageUtil that decodes through ImageIO into JavaImageWrapper and rethrows I/O
 * failures as RuntimeException. Sampled decoding is unsupported and throws.
 */
package com.jalvirel.util.graphics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JavaImageUtil extends ImageUtil {

	@Override
	public ImageWrapper internalDecodeByteArray(byte[] data, int offset, int length) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
		try {
			// ImageIO.read returns null when no registered reader recognises the data, and that
			// null goes to the wrapper constructor.
			return new JavaImageWrapper(ImageIO.read(bais));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public ImageWrapper internalDecodeSampledBitmapFromFile(String filePath,
			int reqWidth, int reqHeight) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ImageWrapper internalDecodeFile(String filePath) {
		try {
			return new JavaImageWrapper(ImageIO.read(new File(filePath)));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
