/*
 * Stateless singleton over commons-io and RandomAccessFile for this host's files; it turns every
 * IOException into a RuntimeException.
 */
package com.jalvirel.fs;

import com.jalvirel.environment.LPath;
import com.jalvirel.util.ByteUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;

/**
 * This host's local file system. Failures are thrown unchecked.
 */
public class Lfs {
	private static final Lfs instance = new Lfs();

	public static Lfs get() {
		return instance;
	}

	public void write(LPath path, byte[] data, boolean append) {
		try {
			// commons-io creates any missing parent folders before writing.
			FileUtils.writeByteArrayToFile(path.toFile(), data, append);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] read(LPath path) {
		try {
			return FileUtils.readFileToByteArray(path.toFile());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void copy(LPath from, LPath to, boolean append) {
		// Reads the whole source into memory before writing.
		write(to, read(from), append);
	}

	/**
	 * Creates the file, and its folders, when it does not exist.
	 */
	public void touch(LPath path) {
		File file = path.toFile();
		try {
			// Checked first, so an existing file is left untouched, including its modification
			// time.
			if (!file.exists()) {
				FileUtils.touch(file);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads n big-endian floats at a byte offset; callers may share the file across threads.
	 */
	public float[] readFloats(RandomAccessFile raf, long offset, int n) {
		// n floats take n * 4 bytes, so offset 8 with n 2 reads bytes 8 to 15; if the file has too
		// few bytes, readFully throws and the error is rethrown unchecked.
		byte[] bytes = new byte[n * 4];
		try {
			// Seek and read share the lock, so no other thread can move the file pointer between
			// them.
			synchronized (raf) {
				raf.seek(offset);
				raf.readFully(bytes);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return ByteUtil.bytesToFloats(bytes);
	}

	public float readFloat(RandomAccessFile raf, long offset) {
		return readFloats(raf, offset, 1)[0];
	}
}
