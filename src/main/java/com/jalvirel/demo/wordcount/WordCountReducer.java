/*
 * Reduce step of word count: adds up the counts of each word.
 */
package com.jalvirel.demo.wordcount;

import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.writable.IntWritable;
import com.jalvirel.mapreduce.writable.Text;

import java.io.IOException;

/**
 * The sum of a word's counts; as combiner too.
 */
public class WordCountReducer extends Reducer<Text, IntWritable, Text, IntWritable> {
	@Override
	protected void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
		// Partial counts are summed the same way as ones, so the class also works as a combiner:
		// values 1 and 1 give 2, and combiner outputs 2 and 3 later give 5.
		int sum = 0;
		for (IntWritable value : values) {
			sum += value.get();
		}
		context.write(key, new IntWritable(sum));
	}
}
