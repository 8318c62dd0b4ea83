/*
 * Tests CEDD on a one-host group. The raw histograms of the blocks add up to the whole image's
 * histogram; CeddJob's output equals the whole image's normalised and quantised descriptor; and
 * CeddIrRfBalancedJob ranks the query's own stored record first. pixels and png build the images,
 * and wholeImageDescriptor computes the expected value, which MainActivityTest also uses. Jobs
 * read image_input from Lfs and write under output in the Dfs, which is read only after
 * group.awaitIdle.
 */
package com.jalvirel.demo.image_ir.cedd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalvirel.OneHostGroup;
import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.demo.image_ir.ImageIrUtil;
import com.jalvirel.demo.image_ir.cedd_ir.CeddIrRfBalancedJob;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.Lfs;
import com.jalvirel.util.MetadataUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import lib.cedd.CeddExtractor;
import net.semanticmetadata.lire.imageanalysis.features.global.cedd.CEDDQuant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CeddTest {
	@Rule
	public OneHostGroup group = new OneHostGroup();

	private static final int SIZE = 112;

	/** Flat red, or one-pixel black and white columns left of a red quarter. */
	public static int[] pixels(boolean striped) {
		int[] pixels = new int[SIZE * SIZE];
		for (int i = 0; i < pixels.length; i++) {
			// i % SIZE is the column, so columns 84 (112 × 3 / 4) and beyond are red. SIZE is
			// even, so i % 2 equals the column's parity, and the columns to the left alternate
			// black and white.
			pixels[i] = !striped || i % SIZE >= SIZE * 3 / 4 ? Color.RED : (i % 2 == 0 ? Color.BLACK : Color.WHITE);
		}
		return pixels;
	}

	public static byte[] png(int[] pixels) {
		Bitmap bitmap = Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private static void writeImageInput(int[] pixels) {
		Lfs.get().write(LPath.create("image_input"), png(pixels), false);
	}

	private static double[] normaliseAndQuantise(double[] cedd) {
		double sum = 0;
		for (double v : cedd) sum += v;
		double[] normalised = new double[cedd.length];
		for (int i = 0; i < cedd.length; i++) normalised[i] = cedd[i] / sum;
		return new CEDDQuant().Apply(normalised);
	}

	public static float[] wholeImageDescriptor(boolean striped) {
		double[] direct = new double[144];
		// subExtract adds into the array it is given, which blocksSumToTheWholeImage relies on.
		CeddExtractor.subExtract(SIZE, SIZE, pixels(striped), direct);
		return CeddExtractor.toFloats(normaliseAndQuantise(direct));
	}

	private float[] ceddJobDescriptor() throws Exception {
		new CeddJob().run(group.context);
		group.awaitIdle();
		String output = new String(Dfs.get(group.context).read(DPath.create("output", "cedd", "0")));
		assertTrue(output.startsWith("cedd_key\t"));
		// The output reads "cedd_key", a tab, then the descriptor's values separated by spaces.
		return CeddExtractor.toFloats(output.substring(output.indexOf('\t') + 1), " ");
	}

	@Test
	public void blocksSumToTheWholeImage() {
		int[] whole = pixels(true);
		double[] expected = new double[144];
		CeddExtractor.subExtract(SIZE, SIZE, whole, expected);

		double[] summed = new double[144];
		// Copies each 56 × 56 quarter row by row. Row y of block (bx, by) starts at (by × 56 + y)
		// × 112 + bx × 56 in the whole image, for example 56 for row 0 of the top-right block.
		int half = SIZE / 2;
		for (int by = 0; by < 2; by++) {
			for (int bx = 0; bx < 2; bx++) {
				int[] block = new int[half * half];
				for (int y = 0; y < half; y++) {
					System.arraycopy(whole, (by * half + y) * SIZE + bx * half, block, y * half, half);
				}
				CeddExtractor.subExtract(half, half, block, summed);
			}
		}
		// The four partial histograms summed in summed must match the single pass within 1e-6.
		assertArrayEquals(expected, summed, 1e-6);
	}

	@Test
	public void ceddJobGivesTheQuantisedDescriptorAndTellsImagesApart() throws Exception {
		writeImageInput(pixels(true));
		float[] striped = ceddJobDescriptor();

		// the reducer sums every block once, then normalises and quantises
		assertArrayEquals(wholeImageDescriptor(true), striped, 0f);

		writeImageInput(pixels(false));
		float[] red = ceddJobDescriptor();
		assertArrayEquals(wholeImageDescriptor(false), red, 0f);
		assertFalse(Arrays.equals(striped, red));
	}

	@Test
	public void ceddIrRanksTheQueryOwnRecordFirst() throws Exception {
		writeImageInput(pixels(true));

		// a DB of 13 records, one batch of ten and three more: id 7 is the query image's own CEDD
		ByteArrayOutputStream db = new ByteArrayOutputStream();
		// Every record other than 7 gets 7 in bin id × 10 (at most 120, inside 144) and id % 3 in
		// bin id. For id 4 that is 7 in bin 40 and 1 in bin 4.
		for (int id = 0; id < 13; id++) {
			float[] descriptor = new float[144];
			if (id == 7) {
				descriptor = wholeImageDescriptor(true);
			} else {
				descriptor[id * 10] = 7;
				descriptor[id] = id % 3;
			}
			db.write(ImageIrUtil.serializeFeatureRecord(id, new Feature(descriptor)));
		}
		// The name is the one the job is expected to read its DB from, with an empty metadata map
		// written beside it.
		Lfs.get().write(LPath.create("custom_ucid_344_256_cedd_feature_db"), db.toByteArray(), false);
		MetadataUtil.save(LPath.create("custom_ucid_344_256_cedd_feature_meta_db").toFile(), new HashMap<Integer, Object>());

		new CeddIrRfBalancedJob(20).run(group.context);
		group.awaitIdle();

		String[] lines = new String(Dfs.get(group.context).read(DPath.create("output", "cedd_ir_rf_balanced_knn", "0"))).split("\n");
		// One line per record, so all 13 are ranked, not only the best.
		assertEquals(13, lines.length);
		assertEquals("knn_key\t7,1.0", lines[0]);
		// The similarity after each comma must never increase down the list.
		float previous = Float.MAX_VALUE;
		for (String line : lines) {
			float similarity = Float.parseFloat(line.substring(line.indexOf(',') + 1));
			assertTrue(similarity <= previous);
			previous = similarity;
		}
	}
}
