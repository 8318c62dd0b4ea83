/*
 * Runs a MapReduce job as a message-handler thread, one iteration after another. startIteration
 * asks the DFS where the input's splits live, groups them by host, and sends each host one
 * RUN_MAP_TASKS request. handleMessage gathers the map output each host acks and counts down the
 * pending hosts. When none remain, finishIteration reduces locally, stores the output in the DFS,
 * and then either starts the next iteration or tells the listener and exits. mapOutput and
 * numPendingHosts are used only on the handler's own thread and are reset at each iteration's
 * start.
 */
package com.jalvirel.mapreduce.job;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.Splitter;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.TaskTracker;
import com.jalvirel.mapreduce.input.RecordReader;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.Pair;
import com.jalvirel.util.ReflectionUtil;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A MapReduce job across the group. Each iteration gives every split of the input to one host
 * that holds it, the least busy; those hosts map and combine; one reducer on this host writes the
 * iteration's output, one file in the DFS at output/name/iteration.
 */
public class Job extends InitMsgHandler {
	private final JobContext jobContext;
	private final IJobListener jobListener;
	/**
	 * How many iterations run; start(int) sets it, otherwise it stays 1.
	 */
	private int numIterations = 1;

	private JobStatus jobStatus;
	private int iteration = 0;
	/**
	 * Hosts sent a request this iteration whose ack has not yet come; the iteration ends when this
	 * reaches zero.
	 */
	private int numPendingHosts;
	/**
	 * Serialized key/value pairs from every host's map and combine, in the order the acks arrive;
	 * the single reduce reads them all.
	 */
	private final ArrayList<Pair<byte[], byte[]>> mapOutput = new ArrayList<Pair<byte[], byte[]>>();

	public Job(String threadName, DaemonContext daemonContext, short instanceId, String name, IJobListener jobListener) {
		super(threadName, daemonContext, instanceId);
		this.jobContext = new JobContext(name);
		this.jobListener = jobListener;
	}

	/**
	 * The path startIteration looks up afresh at the start of every iteration.
	 */
	public void setInputFilePath(String... names) {
		jobContext.dInputPath = DPath.create(names);
	}

	@SuppressWarnings("rawtypes")
	public void setRecordReaderClass(Class<? extends RecordReader> cls) {
		jobContext.clsRecordReader = cls;
	}

	@SuppressWarnings("rawtypes")
	public void setRecordWriterClass(Class<? extends RecordWriter> cls) {
		jobContext.clsRecordWriter = cls;
	}

	@SuppressWarnings("rawtypes")
	public void setMapperClass(Class<? extends Mapper> cls) {
		jobContext.clsMapper = cls;
	}

	@SuppressWarnings("rawtypes")
	public void setCombinerClass(Class<? extends Reducer> cls) {
		jobContext.clsCombiner = cls;
	}

	@SuppressWarnings("rawtypes")
	public void setReducerClass(Class<? extends Reducer> cls) {
		jobContext.clsReducer = cls;
	}

	public void setMapOutputKeyClass(Class<?> cls) {
		jobContext.clsMapOutputKey = cls;
	}

	public void setMapOutputValueClass(Class<?> cls) {
		jobContext.clsMapOutputValue = cls;
	}

	public void setOutputKeyClass(Class<?> cls) {
		jobContext.clsOutputKey = cls;
	}

	public void setOutputValueClass(Class<?> cls) {
		jobContext.clsOutputValue = cls;
	}

	public void setNumMapTasks(int numMapTasks) {
		jobContext.numMapTasks = numMapTasks;
	}

	/**
	 * With true, every host holds the output.
	 */
	public void setReplicatesOutputFully(boolean replicatesOutputFully) {
		jobContext.replicatesOutputFully = replicatesOutputFully;
	}

	/**
	 * getCacheObject reads these back by position, so the order of adding is the index: the first
	 * object added is 0.
	 */
	public void addCacheObject(Object cacheObject) {
		jobContext.cacheObjects.add(cacheObject);
	}

	public void addCacheFilePath(String... names) {
		jobContext.dCacheFilePaths.add(DPath.create(names));
	}

	/**
	 * A later call with the same key replaces the value; tasks read it with JobContext.get.
	 */
	public void set(String key, Object value) {
		jobContext.values.put(key, value);
	}

	/**
	 * The count is stored before the thread starts, so onRunStarted sees it. A count of 0 or less
	 * still runs one iteration, because the check comes only after an iteration ends.
	 */
	public void start(int numIterations) {
		this.numIterations = numIterations;
		start();
	}

	@Override
	protected void onRunStarted() {
		// Runs on the handler's thread, so the status's start time is when the job begins, not
		// when it was configured.
		jobStatus = new JobStatus(jobContext.name);
		jobListener.beforeJob();
		startIteration();
	}

	private void startIteration() {
		// A null result means no splits, so no requests go out and the iteration reduces empty map
		// output.
		DSplits dSplits = Dfs.get(daemonContext).find(jobContext.dInputPath);
		// LinkedHashMap keeps hosts in the order first seen, so requests go out in that order.
		LinkedHashMap<String, ArrayList<String>> splitsPerHost = new LinkedHashMap<String, ArrayList<String>>();
		if (dSplits != null) {
			for (DSplit dSplit : dSplits) {
				String leastBusy = null;
				// Picks, among the hosts holding this split, the one given the fewest splits so
				// far; on a tie the first listed wins. With A on {h1,h2}, B on {h1,h2} and C on
				// {h1}, A goes to h1, B to h2 (0 < 1) and C to h1.
				for (String hostId : dSplit.hostIds) {
					if (!splitsPerHost.containsKey(hostId)) splitsPerHost.put(hostId, new ArrayList<String>());
					if (leastBusy == null || splitsPerHost.get(hostId).size() < splitsPerHost.get(leastBusy).size()) {
						leastBusy = hostId;
					}
				}
				splitsPerHost.get(leastBusy).add(dSplit.getSplitFileName());
			}
			// Overwritten with the latest iteration's count, not summed.
			jobStatus.numSplits = dSplits.size();
		}

		// Cleared so pairs from the previous iteration never reach this reduce.
		mapOutput.clear();
		numPendingHosts = 0;
		for (Map.Entry<String, ArrayList<String>> hostAndSplits : splitsPerHost.entrySet()) {
			// Hosts that only held replicas get an empty list here and are skipped, so
			// numPendingHosts counts only the requests sent.
			if (hostAndSplits.getValue().isEmpty()) continue;
			numPendingHosts++;
			// The request carries the whole JobContext and the split file names. req sends under
			// this handler's instance id, so the acks come back to this Job.
			req(hostAndSplits.getKey(), MsgType.TASK_TRACKER_REQ_RUN_MAP_TASKS, RpcParams.create(jobContext, hostAndSplits.getValue()));
		}
		// With no requests sent no ack will come, so the iteration finishes at once.
		if (numPendingHosts == 0) {
			finishIteration();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void handleMessage(Msg msg) throws IOException, InterruptedException {
		// Any other message, or a failed ack, throws; InitMsgHandler.onError then logs it and ends
		// the job, so afterJob is never called.
		if (msg.getType() != MsgType.OPERATOR_ACK_RUN_MAP_TASKS) {
			throw new UnknownEnumTypeException(msg.getType());
		}
		RpcReturn rr = (RpcReturn) msg.getDataObj();
		if (!rr.succeeded) {
			throw new IllegalStateException(msg.getReplyHostId() + " : " + rr.getMsg());
		}
		// The ack holds the host's map output pairs at 0 and its counts of map input and output
		// records at 1 and 2.
		mapOutput.addAll((ArrayList<Pair<byte[], byte[]>>) rr.get(0));
		jobStatus.numMapInputRecords += (Long) rr.get(1);
		jobStatus.numMapOutputRecords += (Long) rr.get(2);
		// Only the last ack to arrive triggers the reduce, whatever order the hosts answer in.
		if (--numPendingHosts == 0) {
			finishIteration();
		}
	}

	private void finishIteration() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Built by reflection with (JobContext, OutputStream), so the writer class needs a
		// constructor of that shape; all its output is buffered in memory before it is stored.
		RecordWriter<?, ?> writer = (RecordWriter<?, ?>) ReflectionUtil.newInstance(jobContext.clsRecordWriter, new Object[] { jobContext, baos });
		try {
			// The reduce runs on this host alone over every gathered pair. A failure becomes a
			// RuntimeException, which onError turns into the end of the job.
			jobStatus.numOutputRecords += TaskTracker.reduce(jobContext, daemonContext, jobContext.clsReducer, mapOutput, writer);
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}

		// Each iteration gets its own file: a job named wc writes output/wc/0, then output/wc/1,
		// and so on.
		DPath dOutputPath = DPath.create("output", jobContext.name, String.valueOf(iteration));
		DWriter writerToDfs = daemonContext.createMsgHandler(DWriter.class);
		// The replication count is Integer.MAX_VALUE when output is fully replicated, else 1;
		// OutputSplitter keeps the whole output in one split.
		writerToDfs.start(baos.toByteArray(), dOutputPath, jobContext.replicatesOutputFully ? Integer.MAX_VALUE : 1, OutputSplitter.class, 1);
		// Blocks this thread until the file is stored, so the listener only hears of output that
		// is already in the DFS.
		writerToDfs.waitForCompletion();

		ArrayList<DPath> dOutputFilePaths = new ArrayList<DPath>();
		dOutputFilePaths.add(dOutputPath);
		// The counter goes up before the check, so with numIterations 3 the files are 0, 1 and 2
		// and the job ends after the third.
		jobStatus.numIterations = ++iteration;
		jobListener.afterIteration(jobStatus, dOutputFilePaths);

		if (iteration < numIterations) {
			// The next iteration starts on this same thread, inside this call.
			startIteration();
		} else {
			jobListener.afterJob(jobStatus, dOutputFilePaths);
			// Set before exit, so a caller waiting for completion gets the final JobStatus.
			setCompletionResult(jobStatus);
			exit();
		}
	}

	/**
	 * A job's output is one split, whatever the group's size.
	 */
	private static class OutputSplitter extends Splitter {
		private final byte[] data;

		OutputSplitter(byte[] data, int numDevices, int numSlotsPerDevice) {
			super(1);
			this.data = data;
			// super(1) sets up a single split, and its end cut is data.length, so that split spans
			// all of the output; the device counts are not used.
			byteCuts[1] = data.length;
		}

		@Override
		public byte[] getData() {
			return data;
		}
	}
}
