/*
 * Turns image database requests into messages sent through the given daemon client, each tagged
 * with its own message type and a parameter array, and passes the caller's listener along with the
 * message. The helper keeps no state besides the client it was built with.
 */
package com.jalvirel.image_db;

import com.jalvirel.base.IDaemonClient;
import com.jalvirel.message.internal.ImageDbDaemonMsgType;

public class ImageDbHelper {
	private IDaemonClient daemonClient;
	
	public ImageDbHelper(IDaemonClient daemonClient) {
		this.daemonClient = daemonClient;
	}
	
	public void insertFeature(String imageFilePath, IDaemonClient.ResultListener resultListener) {
		this.daemonClient.sendMsgToDaemon(ImageDbDaemonMsgType.REQ_INSERT_FEATURE, 
											resultListener, 
											new Object[] { imageFilePath });
	}
	
	public void deleteFeature(String imageFilePath, IDaemonClient.ResultListener resultListener) {
		this.daemonClient.sendMsgToDaemon(ImageDbDaemonMsgType.REQ_DELETE_FEATURE, 
											resultListener, 
											new Object[] { imageFilePath });
	}
	
	/**
	 * The parameter order is path, then neighbor count; the int is boxed to Integer inside the
	 * Object array.
	 */
	public void searchKnnImages(String imageFilePath, int numNeighbors, IDaemonClient.ResultListener resultListener) {
		this.daemonClient.sendMsgToDaemon(ImageDbDaemonMsgType.REQ_SEARCH_KNN_IMAGES, 
											resultListener, 
											new Object[] { imageFilePath, numNeighbors });
	}
	
	/**
	 * Unlike the other requests, this one names the image by its numeric id rather than by a file
	 * path.
	 */
	public void getThumbnail(int imageId, IDaemonClient.ResultListener resultListener) {
		this.daemonClient.sendMsgToDaemon(ImageDbDaemonMsgType.REQ_GET_THUMBNAIL, 
											resultListener, 
											new Object[] { imageId });
	}
}
