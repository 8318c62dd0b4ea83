/*
 * Tests how images are cut into blocks. One test checks the record layout of toPrefixedBlockBytes:
 * block count, sizes, and which colour each block holds. The other checks that ImageRecordReader's
 * blocks cover the whole image and are keyed by their top-left position.
 */
package com.jalvirel.util.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.Environment;
import com.jalvirel.fs.Lfs;
import com.jalvirel.mapreduce.input.ImageRecordReader;
import com.jalvirel.mapreduce.input.InputSplit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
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
		// The left 20 columns are red and the other 21 are blue, so the left blocks and the right
		// blocks differ in colour.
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
		int sumWidths = 0;
		while (bb.hasRemaining()) {
			// A record is a size, a width, a height and then the JPEG. The size counts the two
			// ints and the JPEG, hence size - 8 bytes of JPEG.
			int size = bb.getInt();
			int width = bb.getInt();
			int height = bb.getInt();
			sumWidths += width;
			// 30 rows shared among three block rows make 10 rows each.
			assertEquals(10, height);
			byte[] jpeg = new byte[size - 8];
			bb.get(jpeg);
			Bitmap block = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			assertEquals(width, block.getWidth());
			assertEquals(10, block.getHeight());
			int pixel = block.getPixel(10, 5);
			// Red and blue are compared, not exact values, because JPEG shifts the exact colours.
			colours.add(Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE);
			numRecords++;
		}
		assertEquals(6, numRecords);
		// blocks of 20 and 21 columns: the right ones also take the left-over pixel column
		assertEquals(3 * 41, sumWidths);
		assertEquals(2, colours.size());
	}

	@Test
	public void imageRecordReaderBlocksCoverTheImageAndAreKeyedByPosition() throws Exception {
		// Lfs writes under the root, so it is pointed at the temporary folder.
		Environment.ROOT_DIR = tmp.getRoot();
		// The odd sizes 2001 by 1001 leave a spare column and row to place.
		Bitmap bitmap = Bitmap.createBitmap(2001, 1001, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Lfs.get().write(DLPath.create("image"), png.toByteArray(), false);

		ImageRecordReader reader = new ImageRecordReader(null, null, new InputSplit(DLPath.create("image")));
		HashSet<String> blocks = new HashSet<String>();
		while (reader.nextKeyValue()) {
			ImageWrapper block = reader.getCurrentValue().get();
			// The expected set below shows that the key's first value is the x offset and its
			// second the y offset.
			blocks.add(reader.getCurrentKey().getFirst() + "," + reader.getCurrentKey().getSecond() + " " + block.getWidth() + "x" + block.getHeight());
		}
		// 2 x 2 blocks of at most 2000 x 1000; the right and bottom ones take the left-over pixels
		assertEquals(new HashSet<String>(Arrays.asList("0,0 1000x500", "1000,0 1001x500", "0,500 1000x501", "1000,500 1001x501")), blocks);
	}
}
