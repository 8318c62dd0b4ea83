/*
 * Runs whole MapReduce jobs on a one-host group. The jobs are word count, synthetic k-means, movie
 * k-means, and a job built here with six splits over two map tasks, a combiner and a reducer with
 * null keys. Each demo job reads a local input file under the fixed name it expects. Once the
 * group is idle, the output of pass i is read from the DFS path output/<job name>/<i>.
 */
package com.jalvirel.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvirel.OneHostGroup;
import com.jalvirel.demo.k_means.KMeansUtil;
import com.jalvirel.demo.k_means.movie.KMeansMovieJob;
import com.jalvirel.demo.k_means.movie.MovieRecord;
import com.jalvirel.demo.k_means.synthetic.FloatRecord;
import com.jalvirel.demo.k_means.synthetic.KMeansSyntheticJob;
import com.jalvirel.demo.wordcount.WordCountJob;
import com.jalvirel.demo.wordcount.WordCountReducer;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.Lfs;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.LineSplitter;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.IntWritable;
import com.jalvirel.mapreduce.writable.LongWritable;
import com.jalvirel.mapreduce.writable.NullWritable;
import com.jalvirel.mapreduce.writable.Text;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;

public class MapReduceTest {
	@Rule
	public OneHostGroup group = new OneHostGroup();

	/**
	 * Decodes the whole output file of one pass of a job.
	 */
	private String output(String jobName, int iteration) {
		return new String(Dfs.get(group.context).read(DPath.create("output", jobName, String.valueOf(iteration))));
	}

	@Test
	public void wordCountCountsTheWords() throws Exception {
		// The double space and the empty line test that neither is counted as an empty word.
		Lfs.get().write(LPath.create("wikipedia_50mb"), "a rose is\na rose  is a rose\n\nthe end\n".getBytes(), false);
		new WordCountJob().run(group.context);
		group.awaitIdle();

		// Compared as a set because the order of output lines is not fixed.
		HashSet<String> lines = new HashSet<String>(Arrays.asList(output("wordcount", 0).split("\n")));
		assertEquals(new HashSet<String>(Arrays.asList("a\t3", "rose\t3", "is\t2", "the\t1", "end\t1")), lines);
	}

	@Test
	public void syntheticKMeansFindsTheClusterMeans() throws Exception {
		// on one line, whichever two points come first, the passes end at the clusters' means
		String input = "0 0\n1 0\n100 0\n101 0\n102 0\n";
		Lfs.get().write(LPath.create("kmeans_4_20000_2"), input.getBytes(), false);
		// The outputs read below run from pass 0 to 3 and hold two centroids.
		new KMeansSyntheticJob(2, 4).run(group.context);
		group.awaitIdle();

		float lastWcv = Float.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			float wcv = KMeansUtil.computeWCV(new ByteArrayInputStream(input.getBytes()),
					new ByteArrayInputStream(output("kmeans_4_20000_2", i).getBytes()), FloatRecord.class);
			// The within-cluster variance must never rise from one pass to the next.
			assertTrue(wcv <= lastWcv);
			lastWcv = wcv;
		}
		HashSet<String> centroids = new HashSet<String>(Arrays.asList(output("kmeans_4_20000_2", 3).split("\n")));
		// The cluster means: (0 + 1) / 2 = 0.5 and (100 + 101 + 102) / 3 = 101.
		assertEquals(new HashSet<String>(Arrays.asList("0.5 0.0", "101.0 0.0")), centroids);
		// the centroids the next pass would read are the last ones
		assertEquals(centroids, new HashSet<String>(Arrays.asList(
				new String(Dfs.get(group.context).read(DPath.create("input", "centroids"))).split("\n"))));
	}

	@Test
	public void movieKMeansWritesMovieRecords() throws Exception {
		String input = "1:1_5,2_4\n2:1_4,2_5\n3:3_5,4_4\n4:3_4,4_4,5_1\n";
		Lfs.get().write(LPath.create("kmeans_movie_input"), input.getBytes(), false);
		new KMeansMovieJob(2, 2).run(group.context);
		group.awaitIdle();

		// Pass 1 is the second pass; a cluster may end with no records, so it may print one line
		// or two.
		String[] lines = output("kmeans_movie_input", 1).split("\n");
		assertTrue(lines.length >= 1 && lines.length <= 2);
		for (String line : lines) {
			// Each output line must parse and print back unchanged, so it is a valid movie record.
			assertEquals(line, new MovieRecord(line).toString());
		}
	}

	/**
	 * Emits ("lines", 1) for every input record, whatever its content.
	 */
	public static class LineMapper extends Mapper<LongWritable, Text, Text, IntWritable> {
		@Override
		protected void map(LongWritable key, Text value, Context context) throws java.io.IOException {
			context.write(new Text("lines"), new IntWritable(1));
		}
	}

	/**
	 * With NullWritable keys the output line holds the value only, giving lines=50.
	 */
	public static class SumValueOnlyReducer extends Reducer<Text, IntWritable, NullWritable, Text> {
		@Override
		protected void reduce(Text key, Iterable<IntWritable> values, Context context) throws java.io.IOException {
			int sum = 0;
			for (IntWritable value : values) sum += value.get();
			context.write(NullWritable.get(), new Text(key + "=" + sum));
		}
	}

	@Test
	public void manySplitsOverFewTasksLoseNoRecordAndNullKeysWriteTheValueOnly() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 50; i++) sb.append("line ").append(i).append("\n");
		Lfs.get().write(LPath.create("lines"), sb.toString().getBytes(), false);
		DWriter writer = group.context.createMsgHandler(DWriter.class);
		// 50 lines written over 6 slots.
		writer.start(LPath.create("lines"), DPath.create("lines"), LineSplitter.class, 6);
		writer.waitForCompletion();

		final ArrayList<JobStatus> statuses = new ArrayList<JobStatus>();
		// The listener keeps the final JobStatus so the split and record counts can be checked.
		Job job = group.context.createMsgHandler(Job.class, "lines", new IJobListener() {
			public void beforeJob() {
			}

			public void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
			}

			public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
				statuses.add(jobStatus);
			}
		});
		job.setInputFilePath("lines");
		job.setMapperClass(LineMapper.class);
		job.setNumMapTasks(2);
		// The combiner sums each map task's ones, and the reducer sums those partial sums; the
		// total is 50 only if no record is lost.
		job.setCombinerClass(WordCountReducer.class);
		job.setReducerClass(SumValueOnlyReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(IntWritable.class);
		job.start();
		job.waitForCompletion();

		assertEquals("lines=50\n", output("lines", 0));
		// Six splits were read by only two map tasks, yet all 50 records were counted.
		assertEquals(6, statuses.get(0).numSplits);
		assertEquals(50, statuses.get(0).numMapInputRecords);
	}
}
