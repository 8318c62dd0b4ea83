/*
 * Merges all records assigned to one centroid index into the new centroid, digests it so each
 * stored sample count becomes 1, and writes it with a null key so the output holds only centroids.
 */
package com.jalvirel.demo.k_means;

import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.writable.IntWritable;
import com.jalvirel.mapreduce.writable.NullWritable;

import java.io.IOException;

public class KMeansReducer extends Reducer<IntWritable, KMeansRecord, NullWritable, KMeansRecord>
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
			
		accRecord.digest();
		context.write(NullWritable.get(), accRecord);
	}
}
