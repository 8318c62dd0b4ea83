/*
 * Runs a k-means demo over movie records on the distributed framework. onDistributeInput first
 * samples k initial centroids into a local file. It then uploads that file and the input into the
 * "input" directory. onStartJob configures a job that uses the shared k-means mapper, combiner and
 * reducer with MovieRecord values, and runs it for numIterations rounds. After each round the
 * listener joins the reducer outputs into the next centroids, records a computeWCV value for them,
 * and overwrites the distributed centroid file. afterJob logs every recorded value and the job
 * summary.
 */
package com.jalvirel.demo.k_means.movie;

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

public class KMeansMovieJob extends JobRunner
{
	/**
	 * The local file name, the distributed name under "input", and the name handed to the
	 * superclass are all this one constant.
	 */
	private static final String INPUT_FILE_NAME = "kmeans_movie_input";
	/**
	 * Serves both as the split count when the input is uploaded and as the job's map task count,
	 * so the two always match.
	 */
	private static final int NUM_MAP_TASKS = 1;
	
	private final int k;
	private final int numIterations;

	public KMeansMovieJob(final int k, final int numIterations)
	{
		super(INPUT_FILE_NAME);
		this.k = k;
		this.numIterations = numIterations;
	}
	
	/**
	 * Centroids are sampled from the local input file before anything is distributed, so the local
	 * "centroids" file exists when it is written out below. A missing input file ends the demo
	 * before anything is distributed.
	 */
	@Override
	public void onDistributeInput()
	{
		try {
			final InputStream fisInput = new FileInputStream(LPath.create(INPUT_FILE_NAME).toFile());
			final OutputStream fosCentroids = new FileOutputStream(LPath.create(KMeansUtil.CENTROIDS_FILE_NAME).toFile());
			KMeansUtil.sampleInitialKs(fisInput, fosCentroids, k);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		
		DWriter dw = daemonContext.createMsgHandler(DWriter.class);
		LPath lPath = LPath.create(INPUT_FILE_NAME);
		DPath dPath = DPath.create("input", INPUT_FILE_NAME);
		// The input is uploaded with LineSplitter in NUM_MAP_TASKS pieces, one for each map task.
		dw.start(lPath, dPath, LineSplitter.class, NUM_MAP_TASKS);
		dw.waitForCompletion();
		
		lPath = LPath.create(KMeansUtil.CENTROIDS_FILE_NAME);
		dPath = DPath.create("input", KMeansUtil.CENTROIDS_FILE_NAME);
		dw = daemonContext.createMsgHandler(DWriter.class);
		// The centroid file goes up as a single piece, so every task reads the same complete set.
		dw.start(lPath, dPath, 1, EvenBytesSplitter.class, 1);
		dw.waitForCompletion();
	}

	@Override
	public void onStartJob()
	{
		final Job job = daemonContext.createMsgHandler(Job.class,
				simpleName, jobListener);
		job.setInputFilePath("input", INPUT_FILE_NAME);
		job.addCacheObject(MovieRecord.class);
		// Each iteration reads this distributed centroid file, which afterIteration replaces
		// between rounds.
		job.addCacheFilePath("input", KMeansUtil.CENTROIDS_FILE_NAME);
		job.setNumMapTasks(NUM_MAP_TASKS);
		job.setMapperClass(KMeansMapper.class);
		job.setCombinerClass(KMeansCombiner.class);
		job.setReducerClass(KMeansReducer.class);
		job.setMapOutputKeyClass(IntWritable.class);
		job.setMapOutputValueClass(MovieRecord.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(MovieRecord.class);
		// The listener's afterIteration runs between rounds, so each round starts from the
		// previous round's output.
		job.start(numIterations);
	}
	
	private IJobListener jobListener = new IJobListener()
	{
		// Holds one value per iteration in order. It is recreated in beforeJob, so a rerun starts
		// with an empty list.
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
			// Output files are joined in list order into one buffer. A failed write is only
			// printed, and that file's bytes are left out.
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
				// The local input file is read again on every iteration to score the new
				// centroids.
				final InputStream fisInput = new FileInputStream(LPath.create(INPUT_FILE_NAME).toFile());
				final ByteArrayInputStream baisNewCentroids = new ByteArrayInputStream(dataCentroids);
				// If the file is missing, only a stack trace is printed, and this iteration adds
				// no value to wcvs.
				wcvs.add( KMeansUtil.computeWCV(fisInput, baisNewCentroids, MovieRecord.class) );
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			final DWriter dw = daemonContext.createMsgHandler(DWriter.class);
			final DPath dPath = DPath.create("input", KMeansUtil.CENTROIDS_FILE_NAME);
			// The joined reducer output overwrites the distributed centroid file that the next
			// round's cache path points to.
			dw.start(dataCentroids, dPath, 1, EvenBytesSplitter.class, 1);
			dw.waitForCompletion();
		}

		@Override
		public void afterJob(JobStatus jobStatus,
				ArrayList<DPath> dOutputFilePaths)
		{
			Log.e("THE END");
			
			// The values are logged in iteration order, one per completed afterIteration.
			for (float wcv : wcvs)
				Log.e(wcv);
			
			Log.w(jobStatus.getJobSummary());
		}
	};

}
