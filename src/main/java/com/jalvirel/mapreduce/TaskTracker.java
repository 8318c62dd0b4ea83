/*
 * Runs map work for a job's request on this host. handleMessage hands the work to a new thread,
 * and runMapTasks spreads the listed splits over parallel task threads that read records and map
 * them into collectors. It then merges the collectors, runs the combiner through reduce if one is
 * set, and answers with the serialized pairs and record counts.
 */
package com.jalvirel.mapreduce;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DLPath;
import com.jalvirel.mapreduce.input.InputSplit;
import com.jalvirel.mapreduce.input.RecordReader;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.message.external.MasterMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.Pair;
import com.jalvirel.util.ReflectionUtil;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Every host's map side: runs the splits a job gives it, in at most numMapTasks tasks, combines
 * their output and sends it back to the job. Map output is serialized when written, as mappers
 * reuse their objects.
 */
public class TaskTracker extends MasterMsgHandler {

	public TaskTracker(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void handleMessage(Msg msg) {
		if (msg.getType() != MsgType.TASK_TRACKER_REQ_RUN_MAP_TASKS) {
			throw new UnknownEnumTypeException(msg.getType());
		}
		RpcParams rp = (RpcParams) msg.getDataObj();
		final JobContext jobContext = (JobContext) rp.get(0);
		final ArrayList<String> splitFileNames = (ArrayList<String>) rp.get(1);
		final String replyHostId = msg.getReplyHostId();
		// Taken before the thread starts, so the answer carries the request's own id and host even
		// after this handler has moved on.
		final short transactionId = msg.getTransactionId();
		// tasks run beside this handler, so that other jobs' requests are not kept waiting
		new Thread(() -> {
			RpcReturn rr;
			try {
				rr = runMapTasks(jobContext, splitFileNames);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a task's, becomes a failure answer naming the mapper
				// class, so the request is still answered.
				rr = RpcReturn.failure(jobContext.getMapperClass().getSimpleName() + " : " + e);
			}
			rel(replyHostId, MsgType.OPERATOR_ACK_RUN_MAP_TASKS, transactionId, rr);
		}, getThread().getName() + "_tasks").start();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private RpcReturn runMapTasks(final JobContext jobContext, final ArrayList<String> splitFileNames) throws Exception {
		// There are never more tasks than splits; with no splits there are no tasks and the answer
		// is empty.
		final int numTasks = Math.min(jobContext.getNumMapTasks(), splitFileNames.size());
		final MapOutputCollector[] collectors = new MapOutputCollector[numTasks];
		final long[] numInputRecords = new long[numTasks];
		final Exception[] failures = new Exception[numTasks];
		Thread[] tasks = new Thread[numTasks];
		for (int t = 0; t < numTasks; t++) {
			final int idxTask = t;
			collectors[t] = new MapOutputCollector(jobContext);
			// Each task has its own mapper, collector and counter slot, so tasks share no output
			// they write to.
			tasks[t] = new Thread(() -> {
				try {
					Mapper mapper = (Mapper) ReflectionUtil.newInstance(jobContext.getMapperClass());
					Mapper.Context context = mapper.new Context(jobContext, daemonContext, collectors[idxTask]);
					mapper.setup(context);
					// Round-robin: with 5 splits and 2 tasks, task 0 reads splits 0, 2, 4 and task
					// 1 reads 1, 3.
					for (int s = idxTask; s < splitFileNames.size(); s += numTasks) {
						// Split files are read from this host's store, so the job must list only
						// splits this host holds.
						InputSplit inputSplit = new InputSplit(DLPath.create(splitFileNames.get(s)));
						RecordReader reader = (RecordReader) ReflectionUtil.newInstance(jobContext.getRecordReaderClass(),
								new Object[] { daemonContext, jobContext, inputSplit });
						while (reader.nextKeyValue()) {
							numInputRecords[idxTask]++;
							mapper.map(reader.getCurrentKey(), reader.getCurrentValue(), context);
						}
						reader.close();
					}
				} catch (Exception e) {
					failures[idxTask] = e;
				}
			}, getThread().getName() + "_task_" + t);
			tasks[t].start();
		}

		ArrayList<Pair<byte[], byte[]>> mapOutput = new ArrayList<Pair<byte[], byte[]>>();
		long numAllInputRecords = 0;
		for (int t = 0; t < numTasks; t++) {
			// join makes the task's failure slot and collector visible here; the lowest-index
			// failed task is rethrown.
			tasks[t].join();
			if (failures[t] != null) throw failures[t];
			// The output lists task 0's records, then task 1's, and so on.
			mapOutput.addAll(collectors[t].pairs);
			numAllInputRecords += numInputRecords[t];
		}
		// Counted before combining, so the reported map output count is the mappers' own.
		int numMapOutputRecords = mapOutput.size();

		if (jobContext.getCombinerClass() != null) {
			MapOutputCollector combined = new MapOutputCollector(jobContext);
			reduce(jobContext, daemonContext, jobContext.getCombinerClass(), mapOutput, combined);
			mapOutput = combined.pairs;
		}
		return RpcReturn.success(mapOutput, numAllInputRecords, (long) numMapOutputRecords);
	}

	/**
	 * Groups the serialized records by key, in the order the keys first came, and hands each key
	 * with all its values to one reducer. Returns the number of records it wrote.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int reduce(JobContext jobContext, DaemonContext daemonContext, Class<?> clsReducer,
			ArrayList<Pair<byte[], byte[]>> mapOutput, RecordWriter writer) throws IOException, InterruptedException {
		LinkedHashMap<String, ArrayList<byte[]>> groups = new LinkedHashMap<String, ArrayList<byte[]>>();
		for (Pair<byte[], byte[]> pair : mapOutput) {
			// ISO-8859-1 maps each byte to one char and back, so equal key bytes give equal
			// strings and getBytes restores them exactly; byte arrays themselves compare by
			// identity.
			String key = new String(pair.first, StandardCharsets.ISO_8859_1);
			// Example: keys A, B, A with values 1, 2, 3 group as A: 1, 3 and B: 2, and reduce sees
			// A first.
			if (!groups.containsKey(key)) groups.put(key, new ArrayList<byte[]>());
			groups.get(key).add(pair.second);
		}

		Reducer reducer = (Reducer) ReflectionUtil.newInstance(clsReducer);
		Reducer.Context context = reducer.new Context(jobContext, daemonContext, writer);
		reducer.setup(context);
		for (String key : groups.keySet()) {
			ArrayList<Object> values = new ArrayList<Object>();
			for (byte[] value : groups.get(key)) {
				// Each value becomes a new object, so a reducer may keep references to them.
				values.add(toWritable(jobContext.getMapOutputValueClass(), value));
			}
			reducer.reduce(toWritable(jobContext.getMapOutputKeyClass(), key.getBytes(StandardCharsets.ISO_8859_1)), values, context);
		}
		return context.numWrites;
	}

	private static Object toWritable(Class<?> cls, byte[] bytes) throws IOException {
		// A new instance of cls filled by readFields; cls must be a Writable.
		Writable writable = (Writable) ReflectionUtil.newInstance(cls);
		writable.readFields(new DataInputStream(new ByteArrayInputStream(bytes)));
		return writable;
	}

	/**
	 * Uses the writable's own write format, which toWritable reads back.
	 */
	private static byte[] toBytes(Object writable) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		((Writable) writable).write(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	/**
	 * Keeps what a task writes as serialized key and value.
	 */
	private static class MapOutputCollector extends RecordWriter<Object, Object> {
		/**
		 * Key and value bytes of each write, in write order.
		 */
		final ArrayList<Pair<byte[], byte[]>> pairs = new ArrayList<Pair<byte[], byte[]>>();

		MapOutputCollector(JobContext jobContext) {
			super(jobContext);
		}

		@Override
		public void write(Object key, Object value) throws IOException {
			pairs.add(new Pair<byte[], byte[]>(toBytes(key), toBytes(value)));
		}
	}
}
