/*
 * Reads a split's local file as back-to-back records of lenRecord bytes, taken from the job
 * context. Each record is given as the current value with a NullWritable key, until a record
 * cannot be filled completely.
 */
package com.jalvirel.demo.image_ir.cedd_ir;

import com.jalvirel.base.DaemonContext;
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

import org.apache.commons.io.IOUtils;

public class FixedLengthRecordReader extends
		RecordReader<NullWritable, BytesWritable> {

	private byte[] recordBuffer;
	private BufferedInputStream bis;

	private BytesWritable value = null;

	public FixedLengthRecordReader(DaemonContext daemonContext,
			JobContext jobContext, InputSplit inputSplit) {
		super(daemonContext, jobContext);

		// If lenRecord was never set, the -1 default makes the array allocation throw
		// NegativeArraySizeException.
		int lenRecord = jobContext.get("lenRecord", -1);
		recordBuffer = new byte[lenRecord];

		File file = inputSplit.finalAccessPath.toFile();
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		
		// One BytesWritable is reused for every record and set from the same buffer each time.
		value = new BytesWritable();
	}

	@Override
	public boolean nextKeyValue() throws IOException {
		try {
			// readFully throws when fewer than lenRecord bytes remain, so a partial trailing
			// record is dropped and reading ends with false.
			IOUtils.readFully(bis, recordBuffer);
			value.set(recordBuffer, 0, recordBuffer.length);
		} catch (IOException e) {
			return false;
		}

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
