/*
 * Reads a whole split into memory once and walks it record by record. Each nextKeyValue call reads
 * a four-byte size and two ints for the key, copies size - 8 bytes into the value, then skips past
 * them. It returns false once no bytes remain.
 */
package com.jalvirel.mapreduce.input;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.fs.Lfs;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.BytesWritable;
import com.jalvirel.mapreduce.writable.IntPairWritable;

import java.nio.ByteBuffer;

/**
 * Records of [int size][int width][int height][size - 8 bytes of a compressed image block], as
 * ImageUtil.toPrefixedBlockBytes makes them: the block's size as key, its image bytes as value.
 */
public class PrefixedImageRecordReader extends RecordReader<IntPairWritable, BytesWritable> {
	private final ByteBuffer data;
	private final IntPairWritable key = new IntPairWritable();
	private final BytesWritable value = new BytesWritable();

	public PrefixedImageRecordReader(DaemonContext daemonContext, JobContext jobContext, InputSplit inputSplit) {
		super(daemonContext, jobContext);
		// Lfs reads the whole file at finalAccessPath; from then on the buffer's position marks
		// the start of the next record.
		this.data = ByteBuffer.wrap(Lfs.get().read(inputSplit.finalAccessPath));
	}

	@Override
	public boolean nextKeyValue() {
		if (!data.hasRemaining()) return false;
		int size = data.getInt();
		key.set(data.getInt(), data.getInt());
		// The size counts the two key ints, so the block is size - 8 bytes. A record with size 108
		// holds a 100-byte block, and the position moves 112 bytes in all.
		value.set(data.array(), data.position(), size - 8);
		data.position(data.position() + size - 8);
		return true;
	}

	@Override
	public IntPairWritable getCurrentKey() {
		return key;
	}

	@Override
	public BytesWritable getCurrentValue() {
		return value;
	}

	@Override
	public void close() {
	}
}
