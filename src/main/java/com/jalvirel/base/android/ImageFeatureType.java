/*
 * Lists the two feature kinds the image-db daemon can compute and search.
 */
package com.jalvirel.base.android;

public enum ImageFeatureType {
	CEDD, CNN_MOBILENET
}
