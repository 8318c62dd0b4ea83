/*
 * Converts numbers to and from big-endian bytes with ByteBuffer, and objects to and from Java
 * serialization bytes. Every IOException is wrapped in a RuntimeException, so callers need no
 * checked handling.
 */
package com.jalvirel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Big-endian number conversions and Java serialization.
 */
public class ByteUtil {

	/**
	 * An object that needs more than its serialized fields after reading, such as an open file.
	 */
	public interface Deserializable extends Serializable {
		void desInitialize(Object... argv);
	}

	public static byte[] intToBytes(int value) {
		// Big-endian order: 258 becomes {0, 0, 1, 2}.
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static int bytesToInt(byte[] bytes) {
		// Reads only the first four bytes; a shorter array throws IndexOutOfBoundsException.
		return ByteBuffer.wrap(bytes, 0, 4).getInt();
	}

	public static byte[] floatsToBytes(float[] floats) {
		// Four big-endian bytes per float, so 3 floats give 12 bytes.
		ByteBuffer bb = ByteBuffer.allocate(floats.length * 4);
		bb.asFloatBuffer().put(floats);
		return bb.array();
	}

	public static float[] bytesToFloats(byte[] bytes) {
		// Bytes past the last multiple of four are dropped: 10 bytes give 2 floats.
		float[] floats = new float[bytes.length / 4];
		ByteBuffer.wrap(bytes).asFloatBuffer().get(floats);
		return floats;
	}

	public static byte[] serialize(Object obj) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			// Closing flushes the object stream into baos; taking the array before that could miss
			// buffered bytes.
			oos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object deserialize(byte[] bytes) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deserializes, then hands argv to the object's desInitialize.
	 */
	public static Object deserializeWithArgs(byte[] bytes, Object[] argv) {
		Deserializable obj = (Deserializable) deserialize(bytes);
		// The cast throws ClassCastException when the stored object is not Deserializable.
		obj.desInitialize(argv);
		return obj;
	}
}
