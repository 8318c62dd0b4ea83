/*
 * Map step of word count: splits each line on white space and emits every word with the count 1.
 */
package com.jalvirel.demo.wordcount;

import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.writable.IntWritable;
import com.jalvirel.mapreduce.writable.LongWritable;
import com.jalvirel.mapreduce.writable.Text;

import java.io.IOException;

/**
 * Each word of a line, separated by white space, with a count of one.
 */
public class WordCountMapper extends Mapper<LongWritable, Text, Text, IntWritable> {
	private final Text word = new Text();
	/**
	 * The same Text and IntWritable objects are reused for every write.
	 */
	private final IntWritable one = new IntWritable(1);

	@Override
	protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		for (String token : value.toString().split("\\s+")) {
			// Leading white space gives an empty first token: "  a b" splits to "", "a", "b", and
			// the empty one is skipped.
			if (token.isEmpty()) continue;
			word.set(token);
			context.write(word, one);
		}
	}
}
