/*
 * Serves thumbnail requests for the image DB daemon and passes every other message type to the
 * base handler. A request's data is an image path. The ack goes to the request's reply host and
 * carries either the bytes of a thumbnail file stored beside the image, or the message of the read
 * error.
 */
package com.jalvirel.base;

import com.jalvirel.message.external.ImageDbMsgType;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.param.RpcReturn;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ImageDbDaemonExternalMsgHandler extends DaemonExternalMsgHandler {

	public ImageDbDaemonExternalMsgHandler(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}
	
	@Override
	public void handleMessage(Msg msg) throws IOException, InterruptedException {
        if(msg.getType() == ImageDbMsgType.IMAGE_DB_DAEMON_REQ_GET_THUMBNAIL) {
        	// The cast requires requests of this type to carry a String path as their data.
        	String imageFilePath = (String)msg.getDataObj();
        	RpcReturn rr = getThumbnailBytes(imageFilePath);
        	ack(msg.getReplyHostId(), ImageDbMsgType.D_IMAGE_DB_THUMBNAIL_GETTER_ACK_GET_THUMBNAIL, rr);
        }
        else 
        	super.handleMessage(msg);
	}

	/**
	 * The thumbnail shares the image's directory and takes its name with a thumb_ prefix:
	 * /data/img/a.jpg maps to /data/img/thumb_a.jpg.
	 */
	private RpcReturn getThumbnailBytes(String imageFilePath) {
	    File imageFile = new File(imageFilePath);
        String imageFileName = imageFile.getName();
        String thumbnailFileName = "thumb_" + imageFileName;
        String thumbnailFilePath = imageFile.getParentFile().getAbsolutePath() + File.separator + thumbnailFileName;
        File thumbnailFile = new File(thumbnailFilePath);
        
        try {
			byte[] thumbnailBytes = FileUtils.readFileToByteArray(thumbnailFile);
	        return RpcReturn.success(thumbnailBytes);
		} catch (IOException e) {
			return RpcReturn.failure(e.getMessage());
		}	    			
	}
}
