/*
 * Runs one descriptor extraction over a single local image. onDistributeInput cuts image_input
 * into JPEG-compressed, length-prefixed blocks and stores them at input/image_input. onStartJob
 * then runs a map/reduce over that same path with CeddMapper and CeddReducer. The job listener
 * reads the one output file and logs it as text.
 */
package com.jalvirel.demo.image_ir.cedd;

import com.cappuccino.log.Log;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.PrefixedBytesSplitter;
import com.jalvirel.mapreduce.input.PrefixedImageRecordReader;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.graphics.ImageCompressor;
import com.jalvirel.util.graphics.ImageUtil;

import java.util.ArrayList;

public class CeddJob extends JobRunner {
	private static final String INPUT_FILE_NAME = "image_input";
	private static final int CEDD_BLOCK_SIZE = 200;

	public CeddJob() {
		super("cedd");
	}

	@Override
	public void onDistributeInput() {
		long millisStart = System.currentTimeMillis();

		// The square root of 200 truncates to 14, so the image is cut into a 14 by 14 grid of 196
		// blocks.
		int numRowBlocks = (int) Math.sqrt(CEDD_BLOCK_SIZE);
		int numColBlocks = (int) Math.sqrt(CEDD_BLOCK_SIZE);
		int numThreads = 8;
		String filePath = LPath.create(INPUT_FILE_NAME).getAbsolutePath();
		byte[] data = ImageUtil.toPrefixedBlockBytes(filePath, numRowBlocks,
				numColBlocks, numThreads,
				ImageCompressor.ImageCompressFormat.JPEG, 100, true);

		Log.e("toCompressedBlockBytes() 시간 : " + (System.currentTimeMillis() - millisStart)
				+ " ms / 압축 데이터 크기 : " + data.length);

		DPath dPath = DPath.create("input", INPUT_FILE_NAME);
		DWriter dw = daemonContext.createMsgHandler(DWriter.class);
		dw.start(data, dPath, PrefixedBytesSplitter.class, 2);
		dw.waitForCompletion();
	}

	@Override
	public void onStartJob() {
		Job job = daemonContext.createMsgHandler(Job.class, simpleName,
				jobListener);
		job.setInputFilePath("input", INPUT_FILE_NAME);
		job.setRecordReaderClass(PrefixedImageRecordReader.class);

		job.setMapperClass(CeddMapper.class);
		// All mappers emit the same key, so the reducer sums every block once and yields one record.
		job.setReducerClass(CeddReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.start();
	}

	/**
	 * Only afterJob does any work; the other two callbacks are left empty.
	 */
	private IJobListener jobListener = new IJobListener() {

		@Override
		public void beforeJob() {
			// no operation
		}

		@Override
		public void afterIteration(JobStatus jobStatus,
				ArrayList<DPath> dOutputFilePaths) {
			// no operation
		}

		@Override
		public void afterJob(JobStatus jobStatus,
				ArrayList<DPath> dOutputFilePaths) {
			Log.e("THE END");

			// Any output file count other than one throws with that count, before anything is
			// read.
			if (dOutputFilePaths.size() != 1) {
				throw new IllegalStateException(String.valueOf(dOutputFilePaths.size()));
			}

			// The whole output is read at once and decoded with the platform default charset for
			// the log.
			byte[] data = Dfs.get(daemonContext).read(dOutputFilePaths.get(0));
			Log.e(new String(data));
		}

	};
}
