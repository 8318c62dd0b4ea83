/*
 * Identity reducer for descriptors keyed by image.
 */
package com.jalvirel.demo.image_ir.sift;

import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.writable.Text;

import java.io.IOException;

/**
 * Writes every descriptor under its key, the image's file name.
 */
public class SiftReducer extends Reducer<Text, Text, Text, Text> {
	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		// Writes each value under its key unchanged, one record per descriptor, in the order the
		// values arrive.
		for (Text value : values) {
			context.write(key, value);
		}
	}
}
