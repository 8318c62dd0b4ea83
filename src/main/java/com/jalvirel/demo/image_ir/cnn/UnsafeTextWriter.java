/*
 * Writes each non-null UnsafeText value's first getLength() bytes raw to the wrapped stream, with
 * no separator between records and the key ignored.
 */
package com.jalvirel.demo.image_ir.cnn;

import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.writable.NullWritable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UnsafeTextWriter extends RecordWriter<NullWritable, UnsafeText> {
    protected DataOutputStream dos;

    public UnsafeTextWriter(JobContext context, OutputStream os) {
        super(context);
        dos = new DataOutputStream(os);
    }

    private void writeObject(Object o) throws IOException {
        UnsafeText to = (UnsafeText) o;
        // Only getLength() bytes are written, so any extra capacity in the byte array returned by
        // getBytes() is left out.
        dos.write(to.getBytes(), 0, to.getLength());

    }

    @Override
    public void write(NullWritable key, UnsafeText value) throws IOException {
        if (value == null)
            return;
        writeObject(value);
    }
}
