/*
 * Runs a k-means demo over float points split across two map tasks. onDistributeInput samples k
 * initial centroids into a local file and uploads it along with the line-split input. onStartJob
 * runs the shared mapper, combiner and reducer with FloatRecord values for numIterations rounds,
 * using the centroid file as a cache path. After each round the listener joins the reducer
 * outputs, records the computeWCV value of the local input against them, and overwrites the
 * distributed centroid file for the next round. afterJob logs the recorded values.
 */
package com.jalvirel.demo.k_means.synthetic;

import com.cappuccino.log.Log;
import com.jalvirel.demo.k_means.KMeansCombiner;
import com.jalvirel.demo.k_means.KMeansMapper;
import com.jalvirel.demo.k_means.KMeansReducer;
import com.jalvirel.demo.k_means.KMeansUtil;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.EvenBytesSplitter;
import com.jalvirel.fs.splitter.LineSplitter;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.IntWritable;
import com.jalvirel.mapreduce.writable.NullWritable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class KMeansSyntheticJob extends JobRunner
{
	private static final String INPUT_FILE_NAME = "kmeans_4_20000_2";
	/**
	 * Serves both as the upload split count and as the job's map task count, so each task gets one
	 * piece.
	 */
	private static final int NUM_MAP_TASKS = 2;
	
	private final int k;
	private final int numIterations;

	public KMeansSyntheticJob(final int k, final int numIterations)
	{
		super(INPUT_FILE_NAME);
		this.k = k;
		this.numIterations = numIterations;
	}
	
	/**
	 * An empty override, so this runner does nothing at that step.
	 */
	@Override
	public void onRunEtc()
	{
	}
	
	@Override
	public void onDistributeInput()
	{
		try {
			final InputStream fisInput = new FileInputStream(LPath.create(INPUT_FILE_NAME).toFile());
			final OutputStream fosCentroids = new FileOutputStream(LPath.create(KMeansUtil.CENTROIDS_FILE_NAME).toFile());
			KMeansUtil.sampleInitialKs(fisInput, fosCentroids, k);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		DWriter dw = daemonContext.createMsgHandler(DWriter.class);
		LPath lPath = LPath.create(INPUT_FILE_NAME);
		DPath dPath = DPath.create("input", INPUT_FILE_NAME);
		// The input goes up with LineSplitter in NUM_MAP_TASKS pieces.
		dw.start(lPath, dPath, LineSplitter.class, NUM_MAP_TASKS);
		dw.waitForCompletion();
		
		lPath = LPath.create(KMeansUtil.CENTROIDS_FILE_NAME);
		dPath = DPath.create("input", KMeansUtil.CENTROIDS_FILE_NAME);
		dw = daemonContext.createMsgHandler(DWriter.class);
		// The centroid file is uploaded as one piece so every task reads the full set.
		dw.start(lPath, dPath, 1, EvenBytesSplitter.class, 1);
		dw.waitForCompletion();
	}

	@Override
	public void onStartJob()
	{
		final Job job = daemonContext.createMsgHandler(Job.class,
				simpleName, jobListener);
		job.setInputFilePath("input", INPUT_FILE_NAME);
		job.addCacheObject(FloatRecord.class);
		// This is the path that afterIteration overwrites, so later rounds read the updated
		// centroids.
		job.addCacheFilePath("input", KMeansUtil.CENTROIDS_FILE_NAME);
		job.setNumMapTasks(NUM_MAP_TASKS);
		job.setMapperClass(KMeansMapper.class);
		job.setCombinerClass(KMeansCombiner.class);
		job.setReducerClass(KMeansReducer.class);
		job.setMapOutputKeyClass(IntWritable.class);
		job.setMapOutputValueClass(FloatRecord.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(FloatRecord.class);
		job.start(numIterations);
	}
	
	private IJobListener jobListener = new IJobListener()
	{
		// Holds one value per finished iteration. It is recreated in beforeJob, so each run starts
		// empty.
		private ArrayList<Float> wcvs;
		
		@Override
		public void beforeJob()
		{
			wcvs = new ArrayList<>();
		}

		@Override
		public void afterIteration(JobStatus jobStatus,
				ArrayList<DPath> dOutputFilePaths)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Outputs are joined in list order. A failed write is printed, and that file's bytes
			// are left out.
			for (DPath dOutputFilePath : dOutputFilePaths) {
				byte[] data = Dfs.get(daemonContext).read(dOutputFilePath);
				try {
					baos.write(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			final byte[] dataCentroids = baos.toByteArray(); 
			
			try {
				final InputStream fisInput = new FileInputStream(LPath.create(INPUT_FILE_NAME).toFile());
				final ByteArrayInputStream baisNewCentroids = new ByteArrayInputStream(dataCentroids);
				// If the input file is missing, the trace is printed and this iteration records no
				// value.
				wcvs.add( KMeansUtil.computeWCV(fisInput, baisNewCentroids, FloatRecord.class) );
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			final DWriter dw = daemonContext.createMsgHandler(DWriter.class);
			final DPath dPath = DPath.create("input", KMeansUtil.CENTROIDS_FILE_NAME);
			// The joined output replaces the distributed centroid file before the next round
			// starts.
			dw.start(dataCentroids, dPath, 1, EvenBytesSplitter.class, 1);
			dw.waitForCompletion();
		}

		@Override
		public void afterJob(JobStatus jobStatus,
				ArrayList<DPath> dOutputFilePaths)
		{
			Log.e("THE END");
			
			// The values are logged in iteration order. Unlike the movie job, no job summary is
			// logged.
			for (float wcv : wcvs)
				Log.e(wcv);
		}
	};

}
