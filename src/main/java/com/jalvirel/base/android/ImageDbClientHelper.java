/*
 * Builds the Android client helper for the image DB by giving the base ClientHelper a Params map
 * of string keys to classes and settings. The caller supplies only the network mode, the channel
 * monitor and channel house classes, and the image feature type. The context, router, name node,
 * data node and message handler classes are fixed to the image DB variants.
 */
package com.jalvirel.base.android;

import android.app.Activity;

import com.jalvirel.base.ImageDbDaemonContext;
import com.jalvirel.base.ImageDbDaemonExternalMsgHandler;
import com.jalvirel.fs.ImageDbDataNode;
import com.jalvirel.fs.ImageDbNameNode;
import com.jalvirel.message.external.ImageDbMsgRouter;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;
import com.jalvirel.util.Params;

public class ImageDbClientHelper extends ClientHelper {
	public ImageDbClientHelper(Activity activity, boolean initializer, NetworkMode networkMode, Class<? extends ChannelMonitor> clsChannelMonitor, Class<? extends ChannelHouse> clsChannelHouse, ImageFeatureType imageFeatureType) {
		// The keys are plain strings, so their exact spelling is the contract with the code that
		// reads this Params.
		super(activity, initializer, new Params().
		     put("networkMode", networkMode).
			 put("clsDaemonContext", ImageDbDaemonContext.class).
			 put("clsMsgRouter", ImageDbMsgRouter.class).
			 put("clsChannelMonitor", clsChannelMonitor).
			 put("clsChannelHouse", clsChannelHouse).
			 put("clsNameNode", ImageDbNameNode.class).
			 put("clsDataNode", ImageDbDataNode.class).
			 put("clsDaemonInternalMsgHandler", ImageDbDaemonAndroidMsgHandler.class).
			 put("clsDaemonExternalMsgHandler", ImageDbDaemonExternalMsgHandler.class).
			 put("clsDaemonClientInternalMsgHandler", ImageDbDaemonClientAndroidMsgHandler.class).
			 put("imageFeatureType", imageFeatureType));
	}
}
