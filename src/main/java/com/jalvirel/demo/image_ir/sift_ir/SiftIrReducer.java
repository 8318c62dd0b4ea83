/*
 * Sums the votes that mappers sent for one key and writes the name of the file with the highest
 * total. Each value has the form "fileName,votes". Totals are summed per name in a map, copied to
 * a list and sorted by descending total, and the first name is written. Example: "a.jpg,3",
 * "b.jpg,2" and "a.jpg,1" give a.jpg=4 and b.jpg=2, so a.jpg is written.
 */
package com.jalvirel.demo.image_ir.sift_ir;

import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SiftIrReducer extends Reducer<Text, Text, Text, Text> {

	private Text outputValue = new Text();
	
	@Override
	protected void reduce(Text key, Iterable<Text> values,
			Reducer<Text, Text, Text, Text>.Context context)
			throws IOException, InterruptedException {
		HashMap<String, Integer> nameAndVoteMap
		= new HashMap<String, Integer>();
		
		for (Text value : values) {
			String[] tokens = value.toString().split(",");
			
			String fileName = tokens[0];
			int vote = Integer.parseInt(tokens[1].trim());
			
			if (nameAndVoteMap.containsKey(fileName) == false) {
				nameAndVoteMap.put(fileName, vote);
			}
			else {
				nameAndVoteMap.put(fileName, nameAndVoteMap.get(fileName) + vote);
			}
		}
		
		ArrayList<Pair<String, Integer>> nameAndVoteList
		= new ArrayList<Pair<String, Integer>>();
		
		for (Map.Entry<String, Integer> entry : nameAndVoteMap.entrySet()) {
			nameAndVoteList.add(new Pair<String, Integer>(entry.getKey(), entry.getValue()));
		}
		
		
		Collections.sort(nameAndVoteList,
				new Comparator<Pair<String, Integer>>() {

					@Override
					public int compare(Pair<String, Integer> lhs,
							Pair<String, Integer> rhs) {
						// Puts larger totals first. Collections.sort is stable, so equal totals
						// keep the map's iteration order, and the order among them is not decided
						// by votes.
						return (lhs.second > rhs.second)
								? -1 : (lhs.second.intValue() == rhs.second.intValue()) ? 0 : 1;
					}
			
		});
		
		outputValue.set(nameAndVoteList.get(0).first);
		context.write(key, outputValue);
	}

}
