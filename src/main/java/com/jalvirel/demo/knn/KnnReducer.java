/*
 * Receives every "id,similarity" string under the mapper's single key, sorts the pairs by
 * similarity from high to low, and writes the first k back as "id,similarity".
 */
package com.jalvirel.demo.knn;

import android.util.Pair;

import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.SortedList;

import java.io.IOException;
import java.util.Comparator;

public class KnnReducer extends Reducer<Text, Text, Text, Text> {

	private int						k;

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		super.setup(context);
		
		// A missing "k" leaves -1, which makes the min below -1 and writes nothing.
		k = context.get("k", -1);
	}
	
	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {

		SortedList<Pair<Integer, Float>> sortedList = new SortedList<Pair<Integer, Float>>(
				new Comparator<Pair<Integer, Float>>() {
					// sort descending order
					@Override
					public int compare(Pair<Integer, Float> lhs, Pair<Integer, Float> rhs) {
						// Returning 1 when lhs is smaller puts larger values first: compare(0.5,
						// 0.9) is 1, so 0.9 sorts ahead.
						return lhs.second < rhs.second ? 1
								: (lhs.second.floatValue() == rhs.second.floatValue() ? 0 : -1);
					}
				});

		for (Text value : values) {
			// Parsing mirrors the mapper's format, id before the comma and similarity after it.
			String[] tokens = value.toString().split(",");
			int id = Integer.valueOf(tokens[0]);
			float similarity = Float.valueOf(tokens[1]);

			sortedList.add(new Pair<Integer, Float>(id, similarity));
		}

		// handle cases that data size are less than k
		k = Math.min(sortedList.size(), k);

		// return at most k results
		for (int i = 0; i < k; i++) {
			int imageId = sortedList.get(i).first;
			float similarity = sortedList.get(i).second;

			context.write(key, new Text(imageId + "," + similarity));
		}
	}
}
