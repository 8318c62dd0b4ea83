/*
 * Checks ImageIrUtil's byte layouts. A feature record is a 4-byte id followed by every
 * descriptor's floats, and length-prefixed records are read back from a stream, also from one that
 * yields a single byte per read.
 */
package com.jalvirel.demo.image_ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ImageIrUtilTest {
	@Test
	public void featureRecordIsIdThenDescriptors() throws Exception {
		Feature feature = new Feature(2);
		feature.add(new float[] { 1.5f, -2f });
		feature.add(new float[] { 0f, 7f });
		byte[] record = ImageIrUtil.serializeFeatureRecord(42, feature);

		// 4 id bytes plus 2 descriptors × 2 floats × 4 bytes = 20 bytes.
		assertEquals(4 + 2 * 2 * 4, record.length);
		assertEquals(42, ByteUtil.bytesToInt(record));
		Pair<Integer, Feature> back = ImageIrUtil.deserializeFeature(record, 2);
		assertEquals(42, (int) back.first);
		assertEquals(feature, back.second);
	}

	@Test
	public void lengthPrefixedRecordsReadWithOrWithoutTheirLength() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(ByteUtil.intToBytes(3));
		baos.write(new byte[] { 9, 8, 7 });
		baos.write(ByteUtil.intToBytes(1));
		baos.write(new byte[] { 5 });
		// also through a stream that gives one byte a read, as a network stream may
		for (BufferedInputStream bis : new BufferedInputStream[] { new BufferedInputStream(new ByteArrayInputStream(baos.toByteArray())),
				new BufferedInputStream(new ByteArrayInputStream(baos.toByteArray()) {
					@Override
					public synchronized int read(byte[] b, int off, int len) {
						return super.read(b, off, Math.min(len, 1));
					}

					@Override
					public synchronized int available() {
						// Reporting nothing available means the reader has to keep reading until
						// it has the whole record, not stop at what available says.
						return 0;
					}
				}) }) {
			// With true the returned array keeps the 4-byte length in front; with false it holds
			// only the payload. At the end of the stream the result is null.
			assertArrayEquals(new byte[] { 0, 0, 0, 3, 9, 8, 7 }, ImageIrUtil.readLengthPrefixedRecord(bis, true));
			assertArrayEquals(new byte[] { 5 }, ImageIrUtil.readLengthPrefixedRecord(bis, false));
			assertNull(ImageIrUtil.readLengthPrefixedRecord(bis, false));
		}
	}
}
