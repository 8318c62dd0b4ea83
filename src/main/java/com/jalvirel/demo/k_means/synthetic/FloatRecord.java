/*
 * Represents a point of float coordinates for k-means. It is parsed from a space-separated line,
 * and distance is Euclidean. accumulate adds coordinates and per-index sample counts, and digest
 * divides them into means to form a centroid. The point is serialized as a count followed by the
 * floats, and it prints space-separated only after digest.
 */
package com.jalvirel.demo.k_means.synthetic;

import com.jalvirel.demo.k_means.KMeansRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class FloatRecord extends KMeansRecord
{
	private ArrayList<Float> list = new ArrayList<>();

	public FloatRecord()
	{
	}
	
	public FloatRecord(final String recordStr)
	{
		set(recordStr);
	}

	@Override
	public void set(final String recordStr)
	{
		super.set(recordStr);
		
		list.clear();

		try {
			
			// Example: "1.5 2 -3" gives [1.5, 2.0, -3.0], with a sample count of 1 at each index.
			final String[] tokens = recordStr.split(" ");
			for (int i = 0; i < tokens.length; i++) {
				list.add(Float.valueOf(tokens[i]));
				setNumSamples(i, 1);
			}
			
		} catch (final NumberFormatException e) {
			throw new RuntimeException("AA" + recordStr + "AA");
		}
	}

	@Override
	public float getDistance(final KMeansRecord thatRecord)
	{
		final FloatRecord that = (FloatRecord) thatRecord;
		
		// Both records must have the same number of dimensions, or the call throws.
		if (list.size() != that.list.size())
			throw new RuntimeException("다른 dimension 길이 ( numDimensions different )" + " : " + this + " / " + that);
		
		float sum = 0f;
		
		// Example: (0, 0) and (3, 4) give sum 25 and distance 5.
		for (int i = 0; i < list.size(); i++)
			sum += (list.get(i) - that.list.get(i)) * (list.get(i) - that.list.get(i));
		
		return (float) Math.sqrt(sum);
	}

	@Override
	public void accumulate(final KMeansRecord thatRecord)
	{
		final FloatRecord that = (FloatRecord) thatRecord;
		
		if (list.size() != that.list.size())
			throw new RuntimeException("다른 dimension 길이 ( numDimensions different )" + " : " + this + " / " + that);
		
		for (int i = 0; i < list.size(); i++) {
			list.set(i, list.get(i) + that.list.get(i));
			// Counts are kept per index, and the list and counts grow together.
			setNumSamples(i, getNumSamples(i) + that.getNumSamples(i));
		}
	}

	@Override
	public void digest()
	{
		for (int i = 0; i < list.size(); i++)
			list.set(i, list.get(i) / getNumSamples(i));
		
		super.digest();
	}
	
	@Override
	public void readFields(final DataInput in) throws IOException
	{
		super.readFields(in);
		list.clear();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			list.add(in.readFloat());
		}
	}
	
	@Override
	public void write(final DataOutput out) throws IOException
	{
		super.write(out);
		
		final int size = list.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeFloat(list.get(i));
		}
	}
	
	@Override
	public KMeansRecord copy()
	{
		return (KMeansRecord) clone();
	}
	
	@Override
	protected Object clone()
	{
		final FloatRecord clone = (FloatRecord) super.clone();
		// The list is copied so that accumulating into a copy leaves this record unchanged.
		clone.list = (ArrayList<Float>) list.clone();
		return clone;
	}
	
	@Override
	public String toString()
	{
		if (!hasBeenDigested()) {
			throw new IllegalStateException("The samples have not been digested yet");
		}
		
		final StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i));
			if (i < list.size() - 1)
				sb.append(" ");
		}
		
		return sb.toString();
	}

}
