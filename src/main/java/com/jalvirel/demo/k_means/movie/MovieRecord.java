/*
 * Represents a movie as ratings keyed by rater id and supports k-means over such vectors. It
 * parses lines of the form "movieId:rater_rating,rater_rating". Distance is one minus the cosine
 * similarity of two rating maps. A centroid is built by accumulating member records and then
 * digesting once, which turns the per-rater sums into means. toString only works after digest.
 * write and readFields carry records between tasks.
 */
package com.jalvirel.demo.k_means.movie;

import com.jalvirel.demo.k_means.KMeansRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MovieRecord extends KMeansRecord
{
	public long movieId;
	/**
	 * Maps rater id to rating. Between accumulate and digest the value is a running sum.
	 */
	private HashMap<Integer, Integer> reviews = new HashMap<>();

	public MovieRecord()
	{
	}
	
	public MovieRecord(final String recordStr)
	{
		set(recordStr);
	}

	@Override
	public void set(final String recordStr)
	{
		super.set(recordStr);
		
		// Example: "7:3_5,9_2" gives movieId 7 and reviews {3=5, 9=2}, with each rater's sample
		// count set to 1.
		int idxDelim = recordStr.indexOf(":");
		if (idxDelim == -1)
			throw new RuntimeException(recordStr);
		
		final String movieIdStr = recordStr.substring(0, idxDelim);
		movieId = Long.parseLong(movieIdStr);
		
		final String reviewsStr = recordStr.substring(idxDelim + 1);
		
		// Clearing first stops a reused instance from keeping ratings from an earlier line.
		reviews.clear();
		final String[] reviewTokens = reviewsStr.split(",");
		for (final String reviewToken : reviewTokens) {
			
			idxDelim = reviewToken.indexOf("_");
			if (idxDelim == -1)
				throw new RuntimeException(reviewToken);
			
			final int raterId = Integer.valueOf(reviewToken.substring(0, idxDelim));
			int rating = Integer.parseInt(reviewToken.substring(idxDelim+1));
			
			reviews.put(raterId, rating);
			
			// A count of 1 per rater makes a single record digest to its own ratings.
			setNumSamples(raterId, 1);
		}
	}

	/**
	 * Example: this {1=4, 2=3} and that {1=2, 3=5} give numerator 8 and square sums 25 and 29. The
	 * distance is 1 - 8/(5*5.385) ≈ 0.703. Same-direction vectors give 0, and no shared raters
	 * gives 1.
	 */
	@Override
	public float getDistance(final KMeansRecord thatRecord)
	{
		final MovieRecord that = (MovieRecord) thatRecord;
		float numerator = 0f;
		float sumOfSquares1 = 0f;
		float sumOfSquares2 = 0f;
		
		// Only raters present in both maps add to the numerator. Keys are unique, so the inner
		// loop matches at most once and stops there.
		for (final Map.Entry<Integer, Integer> thisReview : reviews.entrySet()) {

			final int thisRaterId = thisReview.getKey();
			final int thisRating = thisReview.getValue();
			
			for (final Map.Entry<Integer, Integer> thatReview : that.reviews.entrySet()) {
				
				final int thatRaterId = thatReview.getKey();
				final int thatRating = thatReview.getValue();
				
				if (thisRaterId == thatRaterId) {
					numerator += thisRating * thatRating;
					break;
				}
			}
		}
		
		for (final Map.Entry<Integer, Integer> thisReview : reviews.entrySet()) {
			final int thisRating = thisReview.getValue();
			sumOfSquares1 += thisRating * thisRating;
		}
		
		for (final Map.Entry<Integer, Integer> thatReview : that.reviews.entrySet()) {
			final int thatRating = thatReview.getValue();
			sumOfSquares2 += thatRating * thatRating;
		}
		
		final float denominator = (float) (Math.sqrt(sumOfSquares1) * Math.sqrt(sumOfSquares2));
		return  1 - (numerator / denominator);
	}

	@Override
	public void accumulate(final KMeansRecord thatRecord)
	{
		final MovieRecord that = (MovieRecord) thatRecord;
		
		// Ratings are summed per rater and sample counts are added. A rater found only in that is
		// copied in with its count.
		for (final Map.Entry<Integer, Integer> thatReview : that.reviews.entrySet()) {
			
			final int thatRaterId = thatReview.getKey();
			final int thatRating = thatReview.getValue();
			
			if (!reviews.containsKey(thatRaterId)) {
				reviews.put(thatRaterId, thatRating);
				setNumSamples(thatRaterId, that.getNumSamples(thatRaterId));
			} else {
				final int thisRating = reviews.get(thatRaterId);
				reviews.put(thatRaterId, thisRating + thatRating);
				setNumSamples(thatRaterId, getNumSamples(thatRaterId) + that.getNumSamples(thatRaterId));
			}
		}
	}

	@Override
	public void digest()
	{
		for (final Map.Entry<Integer, Integer> review : reviews.entrySet()) {
			final int thisRaterId = review.getKey();
			final int thisRating = review.getValue();
			// This is integer division, so a rating sum of 9 over 2 samples becomes 4.
			review.setValue(thisRating / getNumSamples(thisRaterId));
		}
		
		// The superclass is digested last, after the means are in place. toString checks this
		// through hasBeenDigested.
		super.digest();
	}
	
	@Override
	public void readFields(final DataInput in) throws IOException
	{
		// The read order must mirror write: superclass fields, movieId, count, then key/rating
		// pairs.
		super.readFields(in);
		
		movieId = in.readLong();
		
		reviews.clear();
		final int size = in.readInt();
		for (int i = 0; i < size; i++) {
			final int key = in.readInt();
			final int value = in.readInt();
			reviews.put(key, value);
		}
	}
	
	@Override
	public void write(final DataOutput out) throws IOException
	{
		super.write(out);
		
		out.writeLong(movieId);
		
		final int size = reviews.size();
		out.writeInt(size);
		// HashMap order is unspecified, but readFields rebuilds a map from the pairs, so the order
		// does not matter.
		for (final Map.Entry<Integer, Integer> review : reviews.entrySet()) {
			out.writeInt(review.getKey());
			out.writeInt(review.getValue());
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
		final MovieRecord clone = (MovieRecord) super.clone();
		// The map is copied so that accumulating into a copy leaves this record unchanged. Integer
		// values are immutable, so a shallow map copy is enough.
		clone.reviews = (HashMap<Integer, Integer>) reviews.clone();
		return clone;
	}
	
	@Override
	public String toString()
	{
		if (!hasBeenDigested()) {
			throw new IllegalStateException("The samples have not been digested yet");
		}
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(movieId + ":");

		for (final Map.Entry<Integer, Integer> review : reviews.entrySet())
		{
			final int key = review.getKey();
			final int value = review.getValue();
			
			sb.append(key + "_" + value + ",");
		}
		
		// Drops the trailing comma, so for example "7:3_5,9_2," becomes "7:3_5,9_2".
		sb.deleteCharAt(sb.length()-1);
		
		return sb.toString();
	}
	
}
