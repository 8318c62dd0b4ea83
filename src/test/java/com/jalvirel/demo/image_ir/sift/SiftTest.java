/*
 * Tests the SIFT code on a one-host group with OpenCV loaded. SiftJob writes one line of 128
 * values per keypoint under the input's name. The FLANN and k-d tree retrieval jobs, given a DB of
 * three pictures' SIFT features and picture 1 as the query, both answer picture1.jpg. Pictures
 * come from a seeded Random, so a seed always gives the same shapes.
 */
package com.jalvirel.demo.image_ir.sift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.jalvirel.OneHostGroup;
import com.jalvirel.base.OpenCVInitializer;
import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.demo.image_ir.sift_ir.SiftFeatureRecord;
import com.jalvirel.demo.image_ir.sift_ir.SiftIrFlannRfFullJob;
import com.jalvirel.demo.image_ir.sift_ir.SiftIrKdTreeRfFullJob;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.Lfs;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.graphics.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.FeatureDetector;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiftTest {
	@Rule
	public OneHostGroup group = new OneHostGroup();

	@Before
	public void loadOpenCV() {
		// OpenCV 2.4's natives exist for x86-64 only
		Assume.assumeTrue(System.getProperty("os.arch").matches("amd64|x86_64"));
		// Runs before any Mat is made in the tests.
		new OpenCVInitializer().initialize(null);
	}

	/** A picture of random filled shapes, one per seed. */
	private static byte[] picture(long seed) {
		Random random = new Random(seed);
		Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		for (int i = 0; i < 25; i++) {
			paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
			// Positions run from 0 to 149. Radii of 4 to 19 and rectangle sides of 5 to 34 can
			// cross the edge and be clipped.
			float x = random.nextInt(150), y = random.nextInt(150);
			if (i % 2 == 0) canvas.drawCircle(x, y, 4 + random.nextInt(16), paint);
			else canvas.drawRect(x, y, x + 5 + random.nextInt(30), y + 5 + random.nextInt(30), paint);
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		return jpeg.toByteArray();
	}

	private static Feature sift(String fileName) {
		Mat gray = new Mat();
		// Decodes the file, converts it to grey with COLOR_RGB2GRAY, detects SIFT keypoints,
		// computes one descriptor row per keypoint, and turns the matrix into a Feature.
		Imgproc.cvtColor(ImageUtil.decodeFile(LPath.create(fileName).getAbsolutePath()).toMat(), gray, Imgproc.COLOR_RGB2GRAY);
		MatOfKeyPoint keyPoints = new MatOfKeyPoint();
		FeatureDetector.create(FeatureDetector.SIFT).detect(gray, keyPoints);
		Mat descriptors = new Mat();
		DescriptorExtractor.create(DescriptorExtractor.SIFT).compute(gray, keyPoints, descriptors);
		return SiftUtil.matFeatureToFeature(descriptors);
	}

	/** The query is picture 1; the DB holds the SIFT features of pictures 0, 1 and 2. */
	private void writeQueryAndDb(String dbFileName) throws Exception {
		ByteArrayOutputStream db = new ByteArrayOutputStream();
		for (int seed = 0; seed < 3; seed++) {
			String name = "picture" + seed + ".jpg";
			Lfs.get().write(LPath.create(name), picture(seed), false);
			// Each DB entry is a 4-byte length followed by the serialized record of name and
			// features, the length-prefixed layout that ImageIrUtilTest reads back.
			byte[] record = ByteUtil.serialize(new SiftFeatureRecord(name, sift(name)));
			db.write(ByteUtil.intToBytes(record.length));
			db.write(record);
		}
		// The query is drawn from seed 1, like picture1.jpg, so its features should match that
		// record.
		Lfs.get().write(LPath.create("image_input"), picture(1), false);
		Lfs.get().write(LPath.create(dbFileName), db.toByteArray(), false);
	}

	private String run(JobRunner jobRunner, String jobName) throws Exception {
		jobRunner.run(group.context);
		group.awaitIdle();
		// Reads the file the first reducer wrote under output/jobName.
		return new String(Dfs.get(group.context).read(DPath.create("output", jobName, "0")));
	}

	@Test
	public void siftJobWritesDescriptorsUnderTheFileName() throws Exception {
		Lfs.get().write(LPath.create("image_input"), picture(5), false);
		String[] lines = run(new SiftJob(), "sift").split("\n");
		// More than ten lines means the random shapes gave more than ten keypoints.
		assertTrue(lines.length > 10);
		for (String line : lines) {
			assertTrue(line.startsWith("image_input\t"));
			// Each SIFT descriptor has 128 values.
			assertEquals(128, line.substring(line.indexOf('\t') + 1).trim().split(" ").length);
		}
	}

	@Test
	public void flannVotesForTheQueryItself() throws Exception {
		writeQueryAndDb("custom_ucid_344_256_test_sift_feature_db");
		// A single line: the query's name, a tab, then the picture that won.
		assertEquals("image_input\tpicture1.jpg\n", run(new SiftIrFlannRfFullJob(3), "sift_ir_flann_rf_full"));
	}

	@Test
	public void kdTreeVotesForTheQueryItself() throws Exception {
		writeQueryAndDb("custom_ucid_344_256_sample_1_0_4_sift_feature_db");
		assertEquals("image_input\tpicture1.jpg\n", run(new SiftIrKdTreeRfFullJob(3, false, 0f), "sift_ir_kd_tree_rf_full"));
	}
}
