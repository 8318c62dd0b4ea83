/*
 * Converts image feature records to and from bytes, as a 4-byte image id followed by fixed-size
 * float descriptors. It also reads records framed by a 4-byte length prefix from a buffered
 * stream.
 */
package com.jalvirel.demo.image_ir;

import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class ImageIrUtil {

	/**
	 * imageId(4bytes) + [feature1](4D bytes) + [feature2](4D bytes) ...
	 */
	public static byte[] serializeFeatureRecord(int imageId, Feature feature)
			throws IOException {
		// Descriptors are written back to back in the Feature's iteration order with no count, so
		// a reader must know the dimension count to split them again.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] bytesImageId = ByteUtil.intToBytes(imageId);
		baos.write(bytesImageId);
		for (float[] descriptor : feature) {
			byte[] bytesDescriptor = ByteUtil.floatsToBytes(descriptor);
			baos.write(bytesDescriptor);
		}

		return baos.toByteArray();
	}

	public static Pair<Integer, Feature> deserializeFeature(byte[] bytes,
			int numDimensions) {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		byte[] bufferImageId = new byte[4];
		try {
			IOUtils.readFully(bais, bufferImageId);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

		int imageId = ByteUtil.bytesToInt(bufferImageId);
		Feature feature = new Feature(numDimensions);

		// Each chunk holds 4 bytes per float, so with 144 dimensions a chunk is 576 bytes.
		byte[] bufferDescriptor = new byte[4 * numDimensions];
		try {
			// The loop ends only when readFully throws at end of input, so a trailing chunk
			// shorter than a full descriptor is dropped. Input under 4 bytes fails earlier with
			// IllegalStateException.
			while (true) {
				IOUtils.readFully(bais, bufferDescriptor);
				feature.add(ByteUtil.bytesToFloats(bufferDescriptor));
			}
		} catch (IOException e) {
		}

		return new Pair<Integer, Feature>(imageId, feature);
	}

	/**
	 * size(int) + data(size bytes)
	 */
	public static byte[] readLengthPrefixedRecord(BufferedInputStream bis,
			boolean withLength) throws IOException {
		int n;

		// Reading the first byte on its own separates a clean end of stream, which returns null,
		// from a record cut off inside its prefix, which throws.
		int readByte = bis.read();
		if (readByte == -1) {
			return null;
		}

		byte[] intBuffer = new byte[4];
		intBuffer[0] = (byte) readByte;
		// readFully waits for all three bytes, however few each read of the stream gives.
		new DataInputStream(bis).readFully(intBuffer, 1, intBuffer.length - 1);
		int dataLength = ByteUtil.bytesToInt(intBuffer);

		if (withLength) {
			// With a prefix of 10, the returned array is 14 bytes: the 4 prefix bytes, then the
			// data. If the stream ends early the array keeps that size and the unread bytes stay
			// zero.
			byte[] lengthAndDatabuffer = new byte[4 + dataLength];
			System.arraycopy(intBuffer, 0, lengthAndDatabuffer, 0, 4);

			int bytesRead = 0;
			while (bytesRead < dataLength) {
				n = bis.read(lengthAndDatabuffer, 4 + bytesRead, dataLength
						- bytesRead);
				if (n < 0) {
					break; // EOF
				}
				bytesRead += n;
			}

			return lengthAndDatabuffer;
		} else {
			byte[] databuffer = new byte[dataLength];

			int bytesRead = 0;
			while (bytesRead < dataLength) {
				n = bis.read(databuffer, bytesRead, dataLength - bytesRead);
				if (n < 0) {
					break; // EOF
				}
				bytesRead += n;
			}

			return databuffer;
		}
	}
}
