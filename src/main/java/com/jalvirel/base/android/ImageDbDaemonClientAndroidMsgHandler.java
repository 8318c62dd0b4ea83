/*
 * Turns the image-db daemon's ACK messages into results for the client's pending requests: each
 * ACK type is mapped to its matching REQ type, and its single argument, cast to the type the
 * daemon sent, goes to returnResultFor. Any other message goes to the base client handler.
 */
package com.jalvirel.base.android;

import android.app.Activity;
import android.graphics.Bitmap;

import com.jalvirel.base.IDaemonClient;
import com.jalvirel.base.IInterface;
import com.jalvirel.base.IWfP2pGroup;
import com.jalvirel.message.internal.ImageDbDaemonClientMsgType;
import com.jalvirel.message.internal.ImageDbDaemonMsgType;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.message.internal.android.DaemonClientAndroidMsgHandler;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.util.Pair;

import java.util.ArrayList;

public class ImageDbDaemonClientAndroidMsgHandler extends DaemonClientAndroidMsgHandler{
	public ImageDbDaemonClientAndroidMsgHandler(IDaemonClient daemonClient, IInterface iInterface, NetworkMode networkMode, Activity activity, IWfP2pGroup wfP2pGroup) {
		super(daemonClient, iInterface, networkMode, activity, wfP2pGroup);
	}
	
	@Override
	public void abstractHandleMessage(final InternalMsg msg) {
		if(msg.type == ImageDbDaemonClientMsgType.ACK_INSERT_FEATURE) {
			boolean result = (boolean)msg.get(0);
			daemonClient.returnResultFor(ImageDbDaemonMsgType.REQ_INSERT_FEATURE, result);
		} else if(msg.type == ImageDbDaemonClientMsgType.ACK_DELETE_FEATURE) {
			boolean result = (boolean)msg.get(0);
			daemonClient.returnResultFor(ImageDbDaemonMsgType.REQ_DELETE_FEATURE, result);
		} else if(msg.type == ImageDbDaemonClientMsgType.ACK_SEARCH_KNN_IMAGES) {
			// Pairs of image id and similarity in the order the daemon parsed them from the KNN
			// output; the list is empty when that output held no lines.
			ArrayList<Pair<Integer, Float>> result = (ArrayList<Pair<Integer, Float>>)msg.get(0);
			daemonClient.returnResultFor(ImageDbDaemonMsgType.REQ_SEARCH_KNN_IMAGES, result);
		} else if(msg.type == ImageDbDaemonClientMsgType.ACK_GET_THUMBNAIL) {
			// Null when the daemon found no thumbnail for the id; it is passed on unchanged.
			Pair<String, Bitmap> imageFileNameAndThumbnail = (Pair<String, Bitmap>)msg.get(0);
			daemonClient.returnResultFor(ImageDbDaemonMsgType.REQ_GET_THUMBNAIL, imageFileNameAndThumbnail);
			
		} else {
			super.abstractHandleMessage(msg);
		}
	}
}
