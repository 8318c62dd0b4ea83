/*
 * Assigns each input line to its nearest centroid. setup reads the record class from cache object
 * 0 and builds one record per line of the centroids file on the distributed file system. map then
 * parses each line into a single reused record and emits it keyed by the index of the closest
 * centroid.
 */
package com.jalvirel.demo.k_means;

import com.jalvirel.environment.DPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.writable.IntWritable;
import com.jalvirel.mapreduce.writable.LongWritable;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.ReflectionUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class KMeansMapper extends Mapper<LongWritable, Text, IntWritable, KMeansRecord>
{	
	private KMeansRecord record;
	private ArrayList<KMeansRecord> centroids;	
	private IntWritable outKey;

	@Override
	protected void setup(Context context)
	throws IOException, InterruptedException
	{
		// Cache object 0 must be a KMeansRecord subclass with a no-argument constructor and a
		// String constructor.
		Class<? extends KMeansRecord> clsRecord = (Class<? extends KMeansRecord>) context.getCacheObject(0);
		this.record = (KMeansRecord) ReflectionUtil.newInstance(clsRecord);
		this.centroids = new ArrayList<KMeansRecord>();
		this.outKey = new IntWritable();
		
		// read centroids from the distribuited filesystem.
		DPath dCentroidsFilePath = DPath.create("input", KMeansUtil.CENTROIDS_FILE_NAME);
		byte[] data = Dfs.get(context.getDaemonContext()).read(dCentroidsFilePath);
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
		String line = null;
		while ((line = br.readLine()) != null)
			this.centroids.add((KMeansRecord) ReflectionUtil.newInstance(clsRecord, new Object[]{line}));
		br.close();
	}

	@Override
	protected void map(LongWritable key, Text value, Context context)
	throws IOException, InterruptedException
	{
		// The same record object is refilled and written on every call.
		record.set(value.toString());
		
		float minDist = Float.MAX_VALUE;
		int idxClosest = -1;
		for (int i = 0; i < centroids.size(); i++)
		{
			KMeansRecord centroid = this.centroids.get(i);
			float curDist = centroid.getDistance(this.record);
			// Strict comparison keeps the lower index on ties: for distances 2.0, 1.5, 1.5 the key
			// is 1. With no centroids the key stays -1.
			if (curDist < minDist)
			{
				minDist = curDist;
				idxClosest = i;
			}
		}
		outKey.set(idxClosest);
		
		context.write(outKey, this.record);
	}
}
