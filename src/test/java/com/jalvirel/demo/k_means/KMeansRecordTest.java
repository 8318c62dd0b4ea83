/*
 * Tests the k-means record types MovieRecord and FloatRecord through their common KMeansRecord
 * calls: parse, distance, copy, accumulate, digest and the write/readFields serialization. It also
 * tests KMeansUtil's sampling of initial centroids and its within-cluster variance. The calls must
 * come in order: accumulate sums into a record, digest turns the sums into averages, and printing
 * before digest throws IllegalStateException.
 */
package com.jalvirel.demo.k_means;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvirel.demo.k_means.movie.MovieRecord;
import com.jalvirel.demo.k_means.synthetic.FloatRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class KMeansRecordTest {

	/**
	 * Serializes the record into a byte array and reads it back into the given empty instance,
	 * which is returned.
	 */
	private static <T extends KMeansRecord> T roundTrip(KMeansRecord record, T empty) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		record.write(new DataOutputStream(baos));
		empty.readFields(new DataInputStream(new ByteArrayInputStream(baos.toByteArray())));
		return empty;
	}

	@Test
	public void movieRecordParsesMeasuresAndAverages() throws Exception {
		MovieRecord a = new MovieRecord("12:1_3,2_4");
		assertEquals(12, a.movieId);
		assertEquals(0.4f, a.getDistance(new MovieRecord("7:1_3")), 1e-6f);

		// Accumulating into a copy leaves a unchanged, as the next assertion checks.
		KMeansRecord acc = a.copy();
		acc.accumulate(new MovieRecord("13:1_5,3_2"));
		// the copy is independent of a
		assertEquals("12:1_3,2_4", a.toString());
		acc.digest();
		// Each rating is averaged over the records that rate it. Rating 1 has 3 and 5, giving 4.
		// Rating 2 appears only in a, keeping 4. Rating 3 appears only in the added record,
		// keeping 2.
		assertEquals("12:1_4,2_4,3_2", acc.toString());
		assertEquals(acc.toString(), roundTrip(acc, new MovieRecord()).toString());
	}

	@Test
	public void movieRatingSumsPastAByteStillAverage() throws Exception {
		KMeansRecord acc = new MovieRecord("1:4_5");
		// The starting record plus 29 added ones makes 30 ratings.
		for (int i = 0; i < 29; i++) acc.accumulate(new MovieRecord("2:4_5"));
		// 30 ratings of 5 sum to 150, kept whole through the trip between hosts
		KMeansRecord back = roundTrip(acc, new MovieRecord());
		back.digest();
		assertEquals("1:4_5", back.toString());
	}

	@Test(expected = IllegalStateException.class)
	public void undigestedAccumulationCannotPrint() {
		FloatRecord a = new FloatRecord("1 2");
		a.accumulate(new FloatRecord("3 4"));
		a.toString();
	}

	@Test
	public void floatRecordParsesMeasuresAndAverages() throws Exception {
		FloatRecord a = new FloatRecord("1.5 2");
		// Euclidean distance: sqrt((4.5 - 1.5)^2 + (6 - 2)^2) = sqrt(9 + 16) = 5.
		assertEquals(5f, a.getDistance(new FloatRecord("4.5 6")), 1e-6f);

		KMeansRecord acc = a.copy();
		acc.accumulate(new FloatRecord("4.5 6"));
		acc.accumulate(new FloatRecord("3 1"));
		// the accumulated counts survive the trip, so the digest after it still averages
		FloatRecord back = roundTrip(acc, new FloatRecord());
		back.digest();
		// The averages of the three records: (1.5 + 4.5 + 3) / 3 = 3 and (2 + 6 + 1) / 3 = 3.
		assertEquals("3.0 3.0", back.toString());
	}

	@Test
	public void sampleInitialKsPicksDistinctLinesInInputOrder() {
		String input = "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KMeansUtil.sampleInitialKs(new ByteArrayInputStream(input.getBytes()), out, 4);
		List<String> lines = Arrays.asList(out.toString().split("\n"));
		assertEquals(4, lines.size());
		assertEquals(4, new HashSet<String>(lines).size());
		String joined = String.join("", lines);
		// Strictly rising letters show the sample has no repeats and keeps the input order.
		for (int i = 1; i < joined.length(); i++) {
			assertTrue(joined.charAt(i - 1) < joined.charAt(i));
		}

		out = new ByteArrayOutputStream();
		// Asking for more lines than the input holds returns every line, unchanged.
		KMeansUtil.sampleInitialKs(new ByteArrayInputStream("x\ny\n".getBytes()), out, 5);
		assertEquals("x\ny\n", out.toString());
	}

	@Test
	public void computeWcvSumsSquaredDistancesToClosestCentroid() {
		String input = "0 0\n0 3\n10 10\n14 13\n";
		String centroids = "0 0\n10 10\n";
		float wcv = KMeansUtil.computeWCV(new ByteArrayInputStream(input.getBytes()),
				new ByteArrayInputStream(centroids.getBytes()), FloatRecord.class);
		// Distances from the nearest centroid: 0 0 and 10 10 are centroids (0 each); 0 3 is 9 from
		// 0 0; 14 13 is 4^2 + 3^2 = 25 from 10 10.
		assertEquals(0 + 9 + 0 + 25, wcv, 1e-4f);
	}
}
