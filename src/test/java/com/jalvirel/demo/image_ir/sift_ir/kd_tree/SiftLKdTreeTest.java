/*
 * Checks a k-d tree of feature points against a brute-force scan. Sixty random integer points, in
 * four features, are inserted under image names. For ten random queries, the three smallest
 * squared distances from both search methods must equal the start of the sorted brute-force list,
 * and the first name returned must be the nearest point's when that distance is not tied. A second
 * test requires a query whose length differs from the tree's dimension to throw. Before each test,
 * Environment.ROOT_DIR is pointed at a fresh temporary folder.
 */
package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

import static org.junit.Assert.assertEquals;

import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.environment.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SiftLKdTreeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setRoot() {
		Environment.ROOT_DIR = tmp.getRoot();
	}

	@Test
	public void nearestNeighboursAgreeWithBruteForce() throws Exception {
		// A fixed seed gives the same points and queries on every run, so a failure repeats.
		Random random = new Random(7);
		SiftLKdTree tree = new SiftLKdTree("tree_meta", 3);
		ArrayList<float[]> points = new ArrayList<float[]>();
		ArrayList<String> names = new ArrayList<String>();
		// 4 features of 15 points each make the 60 entries that size() must report.
		for (int f = 0; f < 4; f++) {
			Feature feature = new Feature(3);
			for (int i = 0; i < 15; i++) {
				// integer coordinates keep squared distances exact
				float[] p = { random.nextInt(100), random.nextInt(100), random.nextInt(100) };
				feature.add(p);
				points.add(p);
				names.add("img" + f);
			}
			tree.insertFeature("img" + f, feature);
		}
		assertEquals(60, tree.size());

		for (int q = 0; q < 10; q++) {
			float[] query = { random.nextInt(100), random.nextInt(100), random.nextInt(100) };
			ArrayList<Integer> expected = new ArrayList<Integer>();
			for (float[] p : points) {
				// The int cast loses nothing: with coordinates below 100, a squared distance is at
				// most 3 * 99 * 99 = 29403, which float holds exactly.
				expected.add((int) Euclidean.sqrDist(query, p));
			}
			Collections.sort(expected);

			NearestNeighborList<String> nn1 = tree.findNn1(query, 3);
			NearestNeighborList<String> nn2 = tree.findNn2(query, 3);
			for (int i = 0; i < 3; i++) {
				assertEquals(expected.get(i).intValue(), nn1.getDist(i));
				assertEquals(expected.get(i).intValue(), nn2.getDist(i));
			}
			// the name beside the nearest distance is the one of that point
			String nearestName = names.get(indexOf(points, query, expected.get(0)));
			// With two points at the nearest distance either name is a right answer, so the name
			// is only checked when the distance is unique.
			if (expected.get(0).intValue() != expected.get(1).intValue()) {
				assertEquals(nearestName, nn2.getFirst());
			}
		}
		tree.close();
	}

	/**
	 * Returns the first point index whose squared distance to the query equals sqrDist, or -1 when
	 * none does.
	 */
	private static int indexOf(ArrayList<float[]> points, float[] query, int sqrDist) {
		for (int i = 0; i < points.size(); i++) {
			if ((int) Euclidean.sqrDist(query, points.get(i)) == sqrDist) return i;
		}
		return -1;
	}

	/**
	 * The tree is built for dimension 3, so a query of length 2 must make findNn2 raise
	 * KeySizeException.
	 */
	@Test(expected = KeySizeException.class)
	public void wrongKeySizeThrows() throws Exception {
		SiftLKdTree tree = new SiftLKdTree("tree_meta", 3);
		tree.insertFeature("a", new Feature(new float[] { 1, 2, 3 }));
		tree.findNn2(new float[] { 1, 2 }, 1);
	}
}
