/*
 * Runs the CNN code against TfModels' small graphs. It checks the feature extractor's output for
 * flat images, CnnMobilenetTrainJob over two epochs through the quantised weights it writes, and
 * the same job with its train_images file removed. Each test writes the model and training files
 * into the local store before the extractor or job reads them.
 */
package com.jalvirel.demo.image_ir.cnn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalvirel.OneHostGroup;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Dfs;

import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CnnTest {
	@Rule
	public OneHostGroup group = new OneHostGroup();

	@Before
	public void x86() {
		// libtensorflow 1.15's natives exist for x86-64 only
		Assume.assumeTrue(System.getProperty("os.arch").matches("amd64|x86_64"));
	}

	private static Bitmap flat(int colour) {
		// The 64 × 48 size differs from the model's 224 × 224 input, so extract is given an image
		// of another size.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return bitmap;
	}

	@Test
	public void extractorGivesTheImagesOutput() throws Exception {
		TfModels.writeFeatureModel(CnnMobilenetConst.MODEL_FILE_NAME);
		CnnFeatureExtractor fe = CnnFeatureExtractor.create(new FileInputStream(LPath.create(CnnMobilenetConst.MODEL_FILE_NAME).toFile()),
				CnnMobilenetConst.INPUT_SIZE, CnnMobilenetConst.IMAGE_MEAN, CnnMobilenetConst.IMAGE_STD,
				CnnMobilenetConst.INPUT_LAYER_NAME, CnnMobilenetConst.OUTPUT_LAYER_NAME);

		float[] red = fe.extract(flat(Color.RED));
		assertEquals(CnnMobilenetConst.NUM_DIMENSIONS, red.length);
		// The same image twice gives identical floats, and a blue image gives different ones.
		assertArrayEquals(red, fe.extract(flat(Color.RED)), 0f);
		assertFalse(Arrays.equals(red, fe.extract(flat(Color.BLUE))));
		// (255 - 117) for red, (0 - 117) for green and blue, times the model's first column
		assertEquals(138 * Math.sin(0) - 117 * Math.sin(1024) - 117 * Math.sin(2048), red[0], 1e-2);
	}

	@Test
	public void trainingRunsEpochsFromTheAveragedWeights() throws Exception {
		TfModels.writeFeatureModel(CnnMobilenetTrainConst.CONV_MODEL_FILE_NAME);
		TfModels.writeFcModel(CnnMobilenetTrainConst.FC_MODEL_FILE_NAME);
		TfModels.writeTrainingFiles();

		new CnnMobilenetTrainJob(2, 2, 1).run(group.context);
		group.awaitIdle();

		byte[] weights = Dfs.get(group.context).read(DPath.create("output", "cnn-mobilenet-train-job", "0"));
		// One byte per value: 1,024,000 + 800,000 + 80,000 weights plus 1,000 + 800 + 100 biases =
		// 1,905,900 bytes.
		assertEquals(1024 * 1000 + 1000 * 800 + 800 * 100 + 1000 + 800 + 100, weights.length);
		// Each epoch halves the weights twice. From the first epoch's weights (under 1/4 from the
		// random ones in [-1, 1)) the second ends under 1/16, which quantises to 125..129; from new
		// random ones it would end anywhere under 1/4, 121..133.
		for (byte weight : weights) {
			// Masking turns the signed byte into a level from 0 to 255.
			int level = weight & 0xFF;
			assertTrue(String.valueOf(level), level >= 125 && level <= 129);
		}
	}

	@Test
	public void trainingWithoutItsImagesWritesNoWeights() throws Exception {
		TfModels.writeFeatureModel(CnnMobilenetTrainConst.CONV_MODEL_FILE_NAME);
		TfModels.writeFcModel(CnnMobilenetTrainConst.FC_MODEL_FILE_NAME);
		TfModels.writeTrainingFiles();
		// Asserting the delete means the test fails if the file was never there.
		assertTrue(LPath.create("train_images").toFile().delete());

		new CnnMobilenetTrainJob(1, 1, 1).run(group.context);
		group.awaitIdle();

		// find returns null because no output file was written.
		assertNull(Dfs.get(group.context).find(DPath.create("output", "cnn-mobilenet-train-job", "0")));
	}
}
