package com.jalvirel.util.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void prefixedBlockBytesHoldOneJpegRecordPerBlock() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(41, 30, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 41; x++) {
			for (int y = 0; y < 30; y++) {
				bitmap.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
			}
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		File file = tmp.newFile("image.jpg");
		FileUtils.writeByteArrayToFile(file, baos.toByteArray());

		byte[] data = ImageUtil.toPrefixedBlockBytes(file.getAbsolutePath(), 3, 2, 2,
				ImageCompressor.ImageCompressFormat.JPEG, 100, true);

		ByteBuffer bb = ByteBuffer.wrap(data);
		HashSet<Integer> colours = new HashSet<Integer>();
		int numRecords = 0;
		while (bb.hasRemaining()) {
			int size = bb.getInt();
			int width = bb.getInt();
			int height = bb.getInt();
			// the left-over pixel column belongs to no block
			assertEquals(20, width);
			assertEquals(10, height);
			byte[] jpeg = new byte[size - 8];
			bb.get(jpeg);
			Bitmap block = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			assertEquals(20, block.getWidth());
			assertEquals(10, block.getHeight());
			int pixel = block.getPixel(10, 5);
			colours.add(Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE);
			numRecords++;
		}
		assertEquals(6, numRecords);
		assertEquals(2, colours.size());
	}
}
