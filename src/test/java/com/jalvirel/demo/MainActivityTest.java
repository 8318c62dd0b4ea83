/*
 * Runs MainActivity under Robolectric with a live host on a temporary root and a free port, then
 * works it like a user: it fills the path and number fields, clicks a button and reads the reply
 * from the status TextView. start must run before press or shown, since both use activity, and
 * stop destroys the controller after every test. The tests cover CEDD and CNN insert and search,
 * thumbnails, delete, inserting the same path twice, and running a demo job chosen in the spinner.
 * Each test is skipped off x86-64.
 */
package com.jalvirel.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvirel.OneHostGroup;
import com.jalvirel.R;
import com.jalvirel.demo.image_ir.ImageIrUtil;
import com.jalvirel.demo.image_ir.cedd.CeddTest;
import com.jalvirel.demo.image_ir.cnn.TfModels;
import com.jalvirel.environment.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void x86() {
		// the host loads OpenCV and TensorFlow, whose natives exist for x86-64 only
		Assume.assumeTrue(System.getProperty("os.arch").matches("amd64|x86_64"));
	}

	/**
	 * featureType is passed as the activity's featureType extra; the tests use "CEDD" and
	 * "CNN_MOBILENET".
	 */
	private void start(String featureType) throws Exception {
		// Set before the model is written, as TfModels.main also does, so mobilenet_model.pb lands
		// in the same root that is passed as rootDir.
		Environment.ROOT_DIR = root.getRoot();
		TfModels.writeFeatureModel("mobilenet_model.pb");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("rootDir", root.getRoot().getAbsolutePath())
				.putExtra("port", OneHostGroup.freePort())
				.putExtra("featureType", featureType);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		// controller is still null when start never ran, for example when the x86 assumption
		// skipped the test, because @After runs even then.
		if (controller != null) controller.destroy();
	}

	/** A 112 x 112 JPEG: one-pixel black and white columns, or one colour. */
	private String image(String name, int colour) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 112; x++) {
			for (int y = 0; y < 112; y++) {
				// A colour of 0 selects the striped pattern instead of a flat colour: even columns
				// black, odd columns white.
				bitmap.setPixel(x, y, colour != 0 ? colour : (x % 2 == 0 ? Color.BLACK : Color.WHITE));
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		File file = new File(root.getRoot(), name);
		FileUtils.writeByteArrayToFile(file, jpeg.toByteArray());
		return file.getAbsolutePath();
	}

	/** Fills the fields, presses the button and returns the status line that starts with prefix. */
	private String press(int buttonId, String path, String number, String prefix) throws Exception {
		((EditText) activity.findViewById(R.id.path)).setText(path);
		((EditText) activity.findViewById(R.id.number)).setText(number);
		TextView status = activity.findViewById(R.id.status);
		// The status text only grows, so recording its length before the click means only replies
		// appended afterwards are scanned, and an earlier reply with the same prefix cannot match.
		int from = status.getText().length();
		activity.findViewById(buttonId).performClick();
		// Polls for up to two minutes. Each round idles the main looper so that posted UI updates
		// are applied, scans the new lines, and sleeps 10 ms if nothing matched. On timeout it
		// throws with the whole status text.
		long deadline = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			// startsWith is case-sensitive, so a prefix of "search" matches "search : ..." but not
			// the SEARCH_JOB_STARTED lines the host also writes.
			for (String line : status.getText().toString().substring(from).split("\n")) {
				if (line.startsWith(prefix)) return line;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + prefix + " in " + status.getText());
	}

	private Bitmap shown() {
		// Assumes the image view holds a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	private static String firstId(String searchLine) {
		// For "search : 12,1.0 7,0.8" the split on spaces gives "search", ":", "12,1.0", ..., so
		// index 2 is the first result and the text before its comma is the id "12".
		return searchLine.split(" ")[2].split(",")[0];
	}

	@Test
	public void ceddInsertSearchThumbnailDelete() throws Exception {
		start("CEDD");
		String striped = image("a.jpg", 0);
		String red = image("b.jpg", Color.RED);
		// Puts a thumb_a.jpg beside a.jpg holding the red image's bytes, so a thumbnail lookup for
		// a.jpg's record finds a file.
		FileUtils.writeByteArrayToFile(new File(root.getRoot(), "thumb_a.jpg"), FileUtils.readFileToByteArray(new File(red)));
		// nothing inserted yet: no image is found
		assertEquals("search :", press(R.id.search, striped, "2", "search"));

		assertEquals("insert : true", press(R.id.insert, striped, "", "insert"));
		assertEquals("insert : true", press(R.id.insert, red, "", "insert"));

		// Each result reads id,similarity. The striped query ranks its own record first at exactly
		// 1.0 and the red record second, lower.
		String found = press(R.id.search, striped, "2", "search");
		String[] results = found.substring("search : ".length()).split(" ");
		assertEquals(2, results.length);
		assertTrue(results[0].endsWith(",1.0"));
		assertFalse(results[1].endsWith(",1.0"));
		String status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
		assertTrue(status.contains("SEARCH_JOB_STARTED") && status.contains("SEARCH_JOB_COMPLETED"));

		String idStriped = firstId(found);
		String idRed = results[1].split(",")[0];
		// The thumbnail reply names the file that was found.
		assertEquals("thumbnail : a.jpg", press(R.id.thumbnail, "", idStriped, "thumbnail"));
		assertNotNull(shown());
		// b.jpg has no thumbnail beside it
		assertEquals("thumbnail : null", press(R.id.thumbnail, "", idRed, "thumbnail"));
		assertNull(shown());

		assertEquals("delete : true", press(R.id.delete, striped, "", "delete"));
		// After a.jpg's record is deleted only the red record is left, with the same id and score
		// as in the earlier search.
		assertEquals("search : " + results[1], press(R.id.search, striped, "2", "search"));
	}

	@Test
	public void ceddInsertStoresTheDescriptorOfTheWholeImage() throws Exception {
		start("CEDD");
		File png = new File(root.getRoot(), "d.png");
		// The PNG is lossless, so the host decodes exactly the pixels that
		// CeddTest.wholeImageDescriptor computes from, and the comparison can use a tolerance of
		// 0.
		FileUtils.writeByteArrayToFile(png, CeddTest.png(CeddTest.pixels(true)));
		assertEquals("insert : true", press(R.id.insert, png.getAbsolutePath(), "", "insert"));

		// the one record of FEATURE_DB, in this host's DFS store
		File[] featureDb = new File(root.getRoot(), "dfs").listFiles((dir, name) -> name.startsWith("FEATURE_DB_"));
		assertEquals(1, featureDb.length);
		// Reads the record with 144 floats per descriptor; second is the Feature and get(0) is its
		// first, and here only, descriptor.
		float[] stored = ImageIrUtil.deserializeFeature(FileUtils.readFileToByteArray(featureDb[0]), 144).second.get(0);
		assertArrayEquals(CeddTest.wholeImageDescriptor(true), stored, 0f);
	}

	@Test
	public void cnnInsertAndSearch() throws Exception {
		start("CNN_MOBILENET");
		String blue = image("c.jpg", Color.BLUE);
		assertEquals("search :", press(R.id.search, blue, "1", "search"));
		assertEquals("insert : true", press(R.id.insert, blue, "", "insert"));
		// One result: an id, possibly negative, with a similarity of exactly 1.0.
		assertTrue(press(R.id.search, blue, "1", "search").matches("search : -?\\d+,1\\.0"));
	}

	@Test
	public void secondInsertOfAPathAndSearchForAnImageNeverInserted() throws Exception {
		start("CEDD");
		String striped = image("a.jpg", 0);
		assertEquals("insert : true", press(R.id.insert, striped, "", "insert"));
		// a second insert of the same path adds a record under a new id
		assertEquals("insert : true", press(R.id.insert, striped, "", "insert"));
		// k is 3 but only two records exist, so only two come back, each with its own id.
		String[] results = press(R.id.search, striped, "3", "search").substring("search : ".length()).split(" ");
		assertEquals(2, results.length);
		assertTrue(results[0].endsWith(",1.0") && results[1].endsWith(",1.0"));
		assertFalse(results[0].equals(results[1]));

		// an image never inserted still gets the nearest stored ones
		String[] others = press(R.id.search, image("b.jpg", Color.RED), "3", "search").substring("search : ".length()).split(" ");
		assertEquals(2, others.length);
		// The red image matches nothing exactly, so even its best neighbour scores below 1.0.
		assertFalse(others[0].endsWith(",1.0"));
	}

	@Test
	public void runsTheDemoChosenInTheSpinner() throws Exception {
		start("CEDD");
		// Four 2-D points in two close pairs, written under the file name the job reads.
		FileUtils.writeStringToFile(new File(root.getRoot(), "kmeans_4_20000_2"), "0 0\n1 1\n9 9\n10 10\n", "UTF-8");
		Spinner job = activity.findViewById(R.id.job);
		for (int i = 0; i < job.getCount(); i++) {
			if (job.getItemAtPosition(i).toString().endsWith("KMeansSyntheticJob")) job.setSelection(i);
		}
		((EditText) activity.findViewById(R.id.args)).setText("2 1");
		// With both arguments the run reports true; with only "2" it reports false.
		assertEquals("run : true", press(R.id.run, "", "", "run"));
		((EditText) activity.findViewById(R.id.args)).setText("2");
		assertEquals("run : false", press(R.id.run, "", "", "run"));
	}
}
