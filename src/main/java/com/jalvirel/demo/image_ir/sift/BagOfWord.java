/*
 * Pairs one SIFT descriptor with the index of the centroid it was assigned to, so a k-means step
 * can regroup descriptors by cluster; toString prints both on one line.
 */
package com.jalvirel.demo.image_ir.sift;

public class BagOfWord {
	public int idxCentroid;
	public float[] descriptor;
	
	public BagOfWord(int idxCentroid, float[] descriptor) {
		this.idxCentroid = idxCentroid;
		this.descriptor = descriptor;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("idxCentroid : " + idxCentroid + ", ");
		sb.append("descriptor : ");
		for (int i = 0; i < descriptor.length; i++) {
			sb.append(descriptor[i]);
			if (i < descriptor.length - 1) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}
}
