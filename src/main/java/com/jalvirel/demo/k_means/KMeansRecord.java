package com.jalvirel.demo.k_means;

import com.jalvirel.mapreduce.writable.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for k-means points. numSamplesMap maps an index to a sample count and is the only state
 * serialized here.
 */
public abstract class KMeansRecord implements Writable, Cloneable
{
	private HashMap<Integer, Integer> numSamplesMap;
	
	
	/**
	 * constructor
	 */
	public KMeansRecord()
	{
		this.numSamplesMap = new HashMap<Integer, Integer>();
	}
	
	
	/**
	 * Set a record from a string.
	 * 
	 * @param recordStr
	 */
	public void set(String recordStr)
	{
		// Subclasses overriding set should call this so counts from the previous line are cleared.
		this.numSamplesMap.clear();
	}
	
	
	/**
	 * @param index
	 * @param numSamples
	 */
	protected void setNumSamples(int index, int numSamples)
	{
		this.numSamplesMap.put(index, numSamples);
	}
	
	
	/**
	 * @param index
	 * @return
	 */
	protected int getNumSamples(int index)
	{
		// An absent index gives null, and unboxing it throws NullPointerException.
		return this.numSamplesMap.get(index);
	}
	
	
	/**
	 * Get distance from this to other
	 * @param other
	 * @return
	 */
	public abstract float getDistance(KMeansRecord other);
	
	
	/**
	 * Accumulate record and other.
	 * 
	 * @param other
	 */
	public abstract void accumulate(KMeansRecord other);
	
	
	/**
	 * Digest records
	 */
	public void digest()
	{
		// After digest every count is 1, which is what hasBeenDigested checks.
		for (Map.Entry<Integer, Integer> entry : this.numSamplesMap.entrySet()) {
			entry.setValue(1);
		}
	}
	
	
	/**
	 * Whether this record has been digested.
	 * 
	 * @return
	 */
	protected boolean hasBeenDigested()
	{
		// This also returns true for an empty map.
		for (Map.Entry<Integer, Integer> entry : this.numSamplesMap.entrySet()) {
			if (entry.getValue() != 1) 
				return false;
		}
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see com.jalvirel.mapreduce.writable.Writable#readFields(java.io.DataInput)
	 */
	@Override
	public void readFields(DataInput in) throws IOException 
	{
		// The map is cleared first so a reused instance keeps no entries from an earlier read.
		this.numSamplesMap.clear();
		
		int size = in.readInt();
		for (int i = 0; i < size; i++)
		{
			int key = in.readInt();
			int value = in.readInt();
			this.numSamplesMap.put(key, value);
		}
	}

	/* (non-Javadoc)
	 * @see com.jalvirel.mapreduce.writable.Writable#write(java.io.DataOutput)
	 */
	@Override
	public void write(DataOutput out) throws IOException 
	{
		int size = this.numSamplesMap.size();
		// Format is an int size, then that many pairs of int key and int value. Order follows
		// HashMap iteration, which readFields does not depend on.
		out.writeInt(size);
		
		for (Map.Entry<Integer, Integer> entry : this.numSamplesMap.entrySet())
		{
			out.writeInt(entry.getKey());
			out.writeInt(entry.getValue());
		}
	}
	
	
	/**
	 * Make a copy of this object
	 * @return
	 */
	public abstract KMeansRecord copy();
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected Object clone()
	{
		try 
		{
			KMeansRecord clone = (KMeansRecord) super.clone();
			// The clone gets its own map so counts on clone and original change independently. The
			// Integer values are immutable, so a shallow map copy is enough.
			clone.numSamplesMap = (HashMap<Integer, Integer>) this.numSamplesMap.clone();
			return clone;
			
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
