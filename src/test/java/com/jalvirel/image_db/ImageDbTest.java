/*
 * Exercises the image database on a one-host group. Image metadata is an id-to-ImageMeta map saved
 * through MetadataUtil in the local file IMAGE_ID_TO_META. Features go in the distributed
 * FEATURE_DB file as serialized records. The tests cover thumbnail lookup, insert followed by
 * delete, concurrent inserts, and a delete whose feature split has been damaged.
 */
package com.jalvirel.image_db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvirel.OneHostGroup;
import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.demo.image_ir.ImageIrUtil;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.image_db.operator.DImageDbDeleter;
import com.jalvirel.image_db.operator.DImageDbInserter;
import com.jalvirel.image_db.operator.DImageDbThumbnailGetter;
import com.jalvirel.util.MetadataUtil;
import com.jalvirel.util.Pair;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class ImageDbTest {
	@Rule
	public OneHostGroup group = new OneHostGroup();

	/**
	 * The file under which the id-to-metadata map is saved on this host.
	 */
	private final File metadataFile() {
		return DLPath.create("IMAGE_ID_TO_META").toFile();
	}

	@SuppressWarnings("unchecked")
	private HashMap<Integer, ImageMeta> metadata() {
		return (HashMap<Integer, ImageMeta>) MetadataUtil.open(metadataFile(), new MetadataUtil.MetadataInitializer(new HashMap<Integer, ImageMeta>()));
	}

	/**
	 * A 144-float descriptor whose first value alone varies, so each feature differs and its
	 * serialized record can be built again for comparison.
	 */
	private static Feature feature(float value) {
		float[] descriptor = new float[144];
		descriptor[0] = value;
		return new Feature(descriptor);
	}

	@Test
	public void thumbnailComesFromTheHostThatHoldsTheImage() throws Exception {
		File withThumb = new File(group.root(), "cat.jpg");
		File withoutThumb = new File(group.root(), "dog.jpg");
		// Only cat.jpg gets a thumb_ file, so the lookup for dog.jpg is expected to give null.
		FileUtils.writeByteArrayToFile(new File(group.root(), "thumb_cat.jpg"), new byte[] { 1, 2, 3 });
		HashMap<Integer, ImageMeta> imageId2Meta = new HashMap<Integer, ImageMeta>();
		// Both images live on the single host, whose id is 127.0.0.1.
		imageId2Meta.put(1, new ImageMeta(withThumb.getAbsolutePath(), "127.0.0.1"));
		imageId2Meta.put(2, new ImageMeta(withoutThumb.getAbsolutePath(), "127.0.0.1"));
		MetadataUtil.save(metadataFile(), imageId2Meta);

		DImageDbThumbnailGetter getter = group.context.createMsgHandler(DImageDbThumbnailGetter.class);
		getter.start(1);
		@SuppressWarnings("unchecked")
		Pair<String, byte[]> nameAndBytes = (Pair<String, byte[]>) getter.waitForCompletion();
		// The name returned is the image file's name, while the bytes are those of its thumb_
		// file.
		assertEquals("cat.jpg", nameAndBytes.first);
		assertArrayEquals(new byte[] { 1, 2, 3 }, nameAndBytes.second);

		getter = group.context.createMsgHandler(DImageDbThumbnailGetter.class);
		getter.start(2);
		assertNull(getter.waitForCompletion());
	}

	@Test
	public void insertThenDeleteKeepsOnlyTheOtherRecord() throws Exception {
		DImageDbInserter inserter = group.context.createMsgHandler(DImageDbInserter.class);
		inserter.start("/images/a.jpg", "127.0.0.1", feature(1f));
		assertTrue((Boolean) inserter.waitForCompletion());
		// ids are the time in milliseconds
		Thread.sleep(5);
		inserter = group.context.createMsgHandler(DImageDbInserter.class);
		inserter.start("/images/b.jpg", "127.0.0.1", feature(2f));
		assertTrue((Boolean) inserter.waitForCompletion());

		HashMap<Integer, ImageMeta> imageId2Meta = metadata();
		assertEquals(2, imageId2Meta.size());
		// Ids are not known in advance, so b's id is found by its path.
		int idB = 0;
		for (Map.Entry<Integer, ImageMeta> entry : imageId2Meta.entrySet()) {
			assertEquals("127.0.0.1", entry.getValue().fileHostId);
			if (entry.getValue().filePath.equals("/images/b.jpg")) idB = entry.getKey();
		}

		DImageDbDeleter deleter = group.context.createMsgHandler(DImageDbDeleter.class);
		deleter.start("/images/a.jpg", 580);
		assertTrue((Boolean) deleter.waitForCompletion());

		assertEquals(1, metadata().size());
		byte[] featureDb = Dfs.get(group.context).read(DPath.create("FEATURE_DB"));
		// After a is deleted, the feature file holds exactly b's serialized record.
		assertArrayEquals(ImageIrUtil.serializeFeatureRecord(idB, feature(2f)), featureDb);

		// a path that is not in the metadata fails
		deleter = group.context.createMsgHandler(DImageDbDeleter.class);
		deleter.start("/images/a.jpg", 580);
		assertFalse((Boolean) deleter.waitForCompletion());
	}

	@Test
	public void insertsInOneMillisecondGetTheirOwnIds() throws Exception {
		// All eight are started before any is awaited, so several may run in the same millisecond;
		// each must still get its own metadata entry.
		DImageDbInserter[] inserters = new DImageDbInserter[8];
		for (int i = 0; i < inserters.length; i++) {
			inserters[i] = group.context.createMsgHandler(DImageDbInserter.class);
			inserters[i].start("/images/" + i + ".jpg", "127.0.0.1", feature(i));
		}
		for (DImageDbInserter inserter : inserters) {
			assertTrue((Boolean) inserter.waitForCompletion());
		}
		assertEquals(8, metadata().size());
	}

	/**
	 * The timeout makes a delete that never answers fail the test instead of hanging it.
	 */
	@Test(timeout = 60000)
	public void aFeatureDeleteThatADataNodeFailsAnswersFalse() throws Exception {
		DImageDbInserter inserter = group.context.createMsgHandler(DImageDbInserter.class);
		inserter.start("/images/a.jpg", "127.0.0.1", feature(1f));
		assertTrue((Boolean) inserter.waitForCompletion());
		inserter = group.context.createMsgHandler(DImageDbInserter.class);
		inserter.start("/images/b.jpg", "127.0.0.1", feature(2f));
		assertTrue((Boolean) inserter.waitForCompletion());
		// b's record, kept by the delete of a, ends early in the split file
		File split = new File(group.root(), "dfs").listFiles((dir, name) -> name.startsWith("FEATURE_DB_"))[0];
		byte[] bytes = FileUtils.readFileToByteArray(split);
		// Dropping the last 10 bytes leaves the final record incomplete.
		FileUtils.writeByteArrayToFile(split, Arrays.copyOf(bytes, bytes.length - 10));

		DImageDbDeleter deleter = group.context.createMsgHandler(DImageDbDeleter.class);
		deleter.start("/images/a.jpg", 580);
		// The delete must answer false when it cannot finish on the damaged split.
		assertFalse((Boolean) deleter.waitForCompletion());
	}
}
