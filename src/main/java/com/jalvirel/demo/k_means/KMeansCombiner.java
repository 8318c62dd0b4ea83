package com.jalvirel.demo.k_means;

import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.writable.IntWritable;

import java.io.IOException;

/**
 * Merges, on the map side, every record sent to one centroid index into a single record and emits
 * it under the same index, so less data reaches the reducer.
 */
public class KMeansCombiner extends Reducer<IntWritable, KMeansRecord, IntWritable, KMeansRecord>
{	
	@Override
	protected void reduce(IntWritable key, Iterable<KMeansRecord> values, Context context)
	throws IOException, InterruptedException
	{
		KMeansRecord accRecord = null;
		
		for (KMeansRecord record : values) 
		{
			if (accRecord == null)
				accRecord = record.copy();
			else
				accRecord.accumulate(record);		
		}
		context.write(key, accRecord);	
	}
}
