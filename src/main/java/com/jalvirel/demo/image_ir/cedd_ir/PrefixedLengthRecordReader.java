/*
 * Reads a split's local file as a series of length-prefixed records, each returned as a value with
 * a null key. The constructor opens a buffered stream on the split's access path. Each
 * nextKeyValue call reads one record through ImageIrUtil.readLengthPrefixedRecord and copies it
 * into one reused BytesWritable. close releases the stream.
 */
package com.jalvirel.demo.image_ir.cedd_ir;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.demo.image_ir.ImageIrUtil;
import com.jalvirel.mapreduce.input.InputSplit;
import com.jalvirel.mapreduce.input.RecordReader;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.BytesWritable;
import com.jalvirel.mapreduce.writable.NullWritable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PrefixedLengthRecordReader extends RecordReader<NullWritable, BytesWritable> {

	private BufferedInputStream bis;

	private BytesWritable value = null;

	public PrefixedLengthRecordReader(DaemonContext daemonContext, JobContext jobContext, InputSplit inputSplit) {
		super(daemonContext, jobContext);

		File file = inputSplit.finalAccessPath.toFile();

		try {
			this.bis = new BufferedInputStream(new FileInputStream(file));
		}
		catch (FileNotFoundException e) {
			// The constructor declares no checked exceptions, so a missing file is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}

		this.value = new BytesWritable();
	}

	@Override
	public boolean nextKeyValue() throws IOException {

		byte[] dataBuffer = ImageIrUtil.readLengthPrefixedRecord(bis, false);
		

		// A null buffer marks the end of input, so the reader reports no more records.
		if (dataBuffer == null)
			return false;

		this.value.set(dataBuffer, 0, dataBuffer.length);

		return true;
	}

	@Override
	public NullWritable getCurrentKey() {
		return NullWritable.get();
	}

	@Override
	public BytesWritable getCurrentValue() {
		return value;
	}

	@Override
	public synchronized void close() throws IOException {
		if (bis != null) {
			bis.close();
		}

	}

}
