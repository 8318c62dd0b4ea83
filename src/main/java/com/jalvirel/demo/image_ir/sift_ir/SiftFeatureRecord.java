/*
 * Serializable record that pairs an image file name with its SIFT Feature and is stored in the
 * feature database; equality and hashing both use the name and the Feature.
 */
package com.jalvirel.demo.image_ir.sift_ir;

import com.jalvirel.demo.image_ir.Feature;

import java.io.Serializable;

public class SiftFeatureRecord implements Serializable {
	/**
	 * Java serialization checks this ID against the one in the stored bytes, so changing it makes
	 * existing database records unreadable.
	 */
	private static final long serialVersionUID = 1650962482702315546L;
	public String fileName;
	public Feature feature;
	
	public SiftFeatureRecord(String fileName, Feature feature) {
		this.fileName = fileName;
		this.feature = feature;
	}

	@Override
	public boolean equals(Object o) {
		SiftFeatureRecord that = (SiftFeatureRecord) o;
		if (fileName.equals(that.fileName) && feature.equals(that.feature)) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// equal records hash alike
		return fileName.hashCode() * 31 + feature.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("fileName : " + fileName + "\n");
		sb.append("feature : " + feature.toString());
		return sb.toString();
	}
}
