/*
 * Internal request kinds for feature insert, delete, k-NN search and thumbnails.
 */
package com.jalvirel.message.internal;

public enum ImageDbDaemonMsgType implements IInternalMsgType  {

	REQ_INSERT_FEATURE,
	REQ_DELETE_FEATURE,
	REQ_SEARCH_KNN_IMAGES,
	REQ_GET_THUMBNAIL;
}
