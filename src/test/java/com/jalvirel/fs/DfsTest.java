/*
 * Runs the distributed file system on a one-host group, with Robolectric supplying Android's
 * Bitmap. The tests check that each splitter gives back the original bytes and cuts only on its
 * own boundaries, and that the image splitter gives decodable JPEG blocks. They also cover appends
 * merging under a length limit, and touch, overwrite, removal of a replaced split's file and
 * survival of a group restart. The helpers wrap DWriter and DAppender, and localSplits reads each
 * split's local copy in the order getDLSplitPaths gives.
 */
package com.jalvirel.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvirel.OneHostGroup;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.operator.DAppender;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.EvenBytesSplitter;
import com.jalvirel.fs.splitter.ImageSplitter;
import com.jalvirel.fs.splitter.LineSplitter;
import com.jalvirel.fs.splitter.PrefixedBytesSplitter;
import com.jalvirel.fs.splitter.Splitter;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DfsTest {
	@Rule
	public OneHostGroup group = new OneHostGroup();

	/**
	 * The source must be an LPath or a byte array; any other type fails the cast.
	 */
	private void write(Object source, DPath dPath, Class<? extends Splitter> clsSplitter, int numSlots) {
		DWriter writer = group.context.createMsgHandler(DWriter.class);
		if (source instanceof LPath) writer.start((LPath) source, dPath, clsSplitter, numSlots);
		else writer.start((byte[]) source, dPath, clsSplitter, numSlots);
		// waitForCompletion blocks until the writer ends and returns true on success.
		assertTrue((Boolean) writer.waitForCompletion());
	}

	private void append(byte[] data, DPath dPath, long mergeLimitLength) {
		DAppender appender = group.context.createMsgHandler(DAppender.class);
		// The appender's result is not checked here; the test checks the outcome through find and
		// read.
		appender.start(data, dPath, 1, mergeLimitLength, data.length);
		appender.waitForCompletion();
	}

	private ArrayList<byte[]> localSplits(DPath dPath) {
		ArrayList<byte[]> splits = new ArrayList<byte[]>();
		for (DLPath dlPath : dPath.getDLSplitPaths(group.context)) {
			splits.add(Lfs.get().read(dlPath));
		}
		return splits;
	}

	@Test
	public void eachSplitterRoundTripsAndCutsOnItsBoundaries() throws Exception {
		byte[] lines = "one two\nthree\nfour five six\nseven\neight nine\n".getBytes();
		Lfs.get().write(LPath.create("text"), lines, false);
		DPath textPath = DPath.create("input", "text");
		write(LPath.create("text"), textPath, LineSplitter.class, 3);
		assertArrayEquals(lines, Dfs.get(group.context).read(textPath));
		// Five lines over three slots make three splits, each ending in a newline, so no line
		// straddles two splits.
		assertEquals(3, localSplits(textPath).size());
		for (byte[] split : localSplits(textPath)) {
			assertEquals('\n', split[split.length - 1]);
		}

		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		DPath evenPath = DPath.create("even");
		// 100 bytes over 4 slots give four equal splits of 25 bytes.
		write(bytes, evenPath, EvenBytesSplitter.class, 4);
		assertArrayEquals(bytes, Dfs.get(group.context).read(evenPath));
		for (byte[] split : localSplits(evenPath)) {
			assertEquals(25, split.length);
		}

		ByteArrayOutputStream records = new ByteArrayOutputStream();
		// Each record is a 4-byte length then that many bytes, giving records of 34, 6, 6, 6, 44
		// and 9 bytes (105 in all). These sizes do not split evenly, so cuts must move to record
		// boundaries.
		for (int size : new int[] { 30, 2, 2, 2, 40, 5 }) {
			records.write(ByteUtil.intToBytes(size));
			records.write(new byte[size]);
		}
		DPath prefixedPath = DPath.create("prefixed");
		write(records.toByteArray(), prefixedPath, PrefixedBytesSplitter.class, 3);
		assertArrayEquals(records.toByteArray(), Dfs.get(group.context).read(prefixedPath));
		for (byte[] split : localSplits(prefixedPath)) {
			// each split is whole records
			int offset = 0;
			// Each step skips a prefix and its body; ending exactly at split.length shows no
			// record was cut.
			while (offset < split.length) {
				offset += 4 + ByteUtil.bytesToInt(Arrays.copyOfRange(split, offset, offset + 4));
			}
			assertEquals(split.length, offset);
		}
	}

	@Test
	public void imageSplitterGivesOneJpegBlockPerSplit() throws Exception {
		// 41 rows cannot be shared evenly between two blocks, which tests where the spare row
		// goes.
		Bitmap bitmap = Bitmap.createBitmap(50, 41, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Lfs.get().write(LPath.create("image_input"), jpeg.toByteArray(), false);

		DPath dPath = DPath.create("input", "image_input");
		write(LPath.create("image_input"), dPath, ImageSplitter.class, 2);
		ArrayList<byte[]> splits = localSplits(dPath);
		// one device, two slots: one column of two rows, the bottom one with the left-over row
		assertEquals(2, splits.size());
		int[] heights = new int[2];
		for (int i = 0; i < 2; i++) {
			Bitmap block = BitmapFactory.decodeByteArray(splits.get(i), 0, splits.get(i).length);
			assertEquals(50, block.getWidth());
			heights[i] = block.getHeight();
		}
		// Sorted because the order of the splits is not part of the check; 20 + 21 = 41 rows.
		Arrays.sort(heights);
		assertArrayEquals(new int[] { 20, 21 }, heights);
	}

	@Test
	public void appenderMergesUnderTheLimitAndOpensASplitOverIt() throws Exception {
		DPath dPath = DPath.create("db");
		// With a limit of 25, the second 10-byte append merges into the first split (20 bytes).
		// The third would make 30, which is over the limit, so it opens a second split of 10.
		append(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, dPath, 25);
		append(new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, dPath, 25);
		append(new byte[] { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 }, dPath, 25);

		DSplits dSplits = Dfs.get(group.context).find(dPath);
		assertEquals(2, dSplits.size());
		assertEquals(20, dSplits.get(0).length);
		assertEquals(10, dSplits.get(1).length);
		// The local copy of the merged split has all 20 bytes.
		assertEquals(20, localSplits(dPath).get(0).length);
		assertEquals(30, Dfs.get(group.context).read(dPath).length);
	}

	@Test
	public void touchOverwriteAndRestart() throws Exception {
		DPath dPath = DPath.create("file");
		// A path that was never written reads as null.
		assertNull(Dfs.get(group.context).read(dPath));
		Dfs.get(group.context).touch(dPath, Integer.MAX_VALUE);
		assertEquals(0, Dfs.get(group.context).read(dPath).length);

		write(new byte[] { 1, 2, 3, 4 }, dPath, EvenBytesSplitter.class, 2);
		// Kept so the test can later check that this split's file is gone.
		DSplit firstSplit = Dfs.get(group.context).find(dPath).get(0);
		// touch leaves an existing path alone
		Dfs.get(group.context).touch(dPath, 1);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Dfs.get(group.context).read(dPath));

		// A one-slot write over the same path replaces the whole content.
		write(new byte[] { 9, 8 }, dPath, EvenBytesSplitter.class, 1);
		assertArrayEquals(new byte[] { 9, 8 }, Dfs.get(group.context).read(dPath));
		// the replaced split's file goes from its host
		Thread.sleep(200);
		assertTrue(!DLPath.create(firstSplit.getSplitFileName()).toFile().exists());

		// After the restart the content must still read back from what the host kept.
		group.restart();
		assertArrayEquals(new byte[] { 9, 8 }, Dfs.get(group.context).read(dPath));
	}
}
