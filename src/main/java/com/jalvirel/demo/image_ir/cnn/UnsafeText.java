/*
 * Byte-array value type for the map-reduce writables.
 */
package com.jalvirel.demo.image_ir.cnn;

import com.jalvirel.mapreduce.writable.BytesWritable;

/**
 * Raw bytes as a value, such as quantised weights; UnsafeTextWriter writes them as they are.
 */
public class UnsafeText extends BytesWritable {

	public UnsafeText() {
	}

	/**
	 * Wraps the whole array, from offset 0 for its full length.
	 */
	public UnsafeText(byte[] bytes) {
		set(bytes, 0, bytes.length);
	}
}
