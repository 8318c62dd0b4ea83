/*
 * Internal acknowledgement kinds for feature insert, delete, k-NN search and thumbnails.
 */
package com.jalvirel.message.internal;

public enum ImageDbDaemonClientMsgType implements IInternalMsgType {

	ACK_INSERT_FEATURE,
	ACK_DELETE_FEATURE,
	ACK_SEARCH_KNN_IMAGES,
	ACK_GET_THUMBNAIL;
}
