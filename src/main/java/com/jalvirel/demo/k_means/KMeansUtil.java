/*
 * Helpers for the k-means job: sampleInitialKs picks K distinct random lines from the input as the
 * first centroids, and computeWCV scores a centroid set by summing each input line's squared
 * distance to its nearest centroid. Both read whole streams, print IOExceptions instead of
 * throwing them, and close the readers and writers they wrap.
 */
package com.jalvirel.demo.k_means;

import com.jalvirel.util.ReflectionUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Random;

/**
 * K-means utility 
 */
public class KMeansUtil 
{
	/**
	 * Name of the centroids file that KMeansMapper reads from the input directory.
	 */
	public static final String CENTROIDS_FILE_NAME = "centroids";
	
	/**
	 * Select {@code K} lines from given input stream using random sampling.
	 * 
	 * @param isInput
	 * @param osCentroids
	 * @param K
	 */
	public static void sampleInitialKs(InputStream isInput, OutputStream osCentroids, int K)
	{	
		Random rand = new Random();
		ArrayList<String> tempLines = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(isInput));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(osCentroids));
		
		try 
		{
			// read all lines to sample from
			int numTotalLines = 0;
			String line = null;
			while ((line = br.readLine()) != null) {
				// Every line is held in memory because sample indices can only be drawn once the
				// total count is known.
				tempLines.add(line);
				numTotalLines++;
			}
			
			// random sampling of distinct line numbers
			ArrayList<Integer> numLines = new ArrayList<Integer>();
			// Draws min(K, lines) indices: with K=3 and 2 lines only 2 are drawn, so the rejection
			// loop below always has an unused index left to hit.
			for (int i = 0; i < K && i < numTotalLines; i++) 
			{
				while (true)
				{
					int newNum = rand.nextInt(numTotalLines);
					if (!numLines.contains(newNum)) {
						numLines.add(newNum);
						break;
					}
				}				
			}
			
			// write to centroids to the file
			int cntLine = 0;
			for (String tempLine : tempLines) 
			{
				if (numLines.contains(cntLine))
					bw.write(tempLine + "\n");
				
				cntLine++;
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		} finally {
			
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (bw != null)
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	
	/**
	 * Compute the sum of squared distances between each point and its closest centroid. 
	 * 
	 * @param isInput
	 * @param isCentroids
	 * @param clsRecord
	 * @return
	 */
	public static float computeWCV(InputStream isInput, InputStream isCentroids, 
			                       Class<? extends KMeansRecord> clsRecord)
	{
		float sumOfSquaredError = 0;
		
		BufferedReader brInput = new BufferedReader(new InputStreamReader(isInput));
		BufferedReader brCentroids = new BufferedReader(new InputStreamReader(isCentroids));
		ArrayList<KMeansRecord> centroids = new ArrayList<KMeansRecord>();
		
		try 
		{
			// initialize centeroids
			String line = null;
			while ((line = brCentroids.readLine()) != null)
				centroids.add((KMeansRecord) ReflectionUtil.newInstance(clsRecord, new Object[]{line}));
			// One record is reused for every input line.
			KMeansRecord record = (KMeansRecord) ReflectionUtil.newInstance(clsRecord);
			
			// compute sum of squared error
			while ((line = brInput.readLine()) != null)
			{
				record.set(line);
				
				float minDist = Float.MAX_VALUE;
				for (KMeansRecord centroid: centroids) 
				{
					float curDist = centroid.getDistance(record);
					if (curDist < minDist) minDist = curDist;
				}
				
				// Squares the nearest distance, so a line at distance 3 adds 9.
				sumOfSquaredError += minDist * minDist;
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		} finally {
			
			if (brInput != null)
				try {
					brInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (brCentroids != null)
				try {
					brCentroids.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		// After an IOException the sum gathered up to that point is returned.
		return sumOfSquaredError;
	}
}
