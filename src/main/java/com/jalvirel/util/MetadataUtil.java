/*
 * Loads and stores one serialized object per file through ByteUtil and Commons IO. Both methods
 * lock on the class, so a save and an open never overlap.
 */
package com.jalvirel.util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;

/**
 * Keeps one serialized object in a local file.
 */
public class MetadataUtil {

	/**
	 * The object open returns while the file does not exist yet.
	 */
	public static class MetadataInitializer {
		private final byte[] initialBytes;

		public MetadataInitializer(Serializable initialObject) {
			// Serialized at construction, so each create returns a new deep copy; later edits to
			// the returned object or to the initial one do not reach each other.
			this.initialBytes = ByteUtil.serialize(initialObject);
		}

		Object create() {
			return ByteUtil.deserialize(initialBytes);
		}
	}

	/**
	 * Returns the stored object, a fresh copy of the initial object when the file is absent, or
	 * null when the file cannot be read.
	 */
	public static synchronized Object open(File file, MetadataInitializer initializer) {
		if (!file.exists()) {
			// The file is not created here; only save writes it.
			return initializer.create();
		}
		try {
			return ByteUtil.deserialize(FileUtils.readFileToByteArray(file));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static synchronized boolean save(File file, Object obj) {
		try {
			// Serialization errors arrive as RuntimeException from ByteUtil and are reported as
			// false.
			FileUtils.writeByteArrayToFile(file, ByteUtil.serialize(obj));
			return true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}
}
