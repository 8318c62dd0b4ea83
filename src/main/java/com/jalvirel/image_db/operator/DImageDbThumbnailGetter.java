/*
 * Fetches one image's thumbnail in two hops. The master is asked for the image's metadata by id,
 * and then the host recorded in that metadata is asked for the thumbnail of the stored file path.
 * On success the completion result is a pair of the file's name and the thumbnail bytes, and null
 * if the thumbnail request fails. The handler exits after the second reply.
 */
package com.jalvirel.image_db.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.image_db.ImageMeta;
import com.jalvirel.message.external.ImageDbMsgType;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.Pair;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.File;
import java.io.IOException;

public class DImageDbThumbnailGetter extends InitMsgHandler {
	/* 파라미터 */
	private int imageId;
	
	/* 내부 */
	private ImageMeta imageMeta;
	

	public DImageDbThumbnailGetter(String threadName, DaemonContext daemonContext,
			short instanceId) {
		super(threadName, daemonContext, instanceId);
	}
	
	@Override
	public void start() {
		throw new UnsupportedOperationException();
	}
	
	public void start(int imageId) {
		/* 파라미터 초기화 */
		this.imageId = imageId;
		
		super.start();
	}

	@Override
	protected void onRunStarted() {
		super.onRunStarted();
		
		req(ch.getMasterHostId(), ImageDbMsgType.IMAGE_DB_MANAGER_REQ_GET_IMAGE_META, imageId);
	}
	
	@Override
	protected void handleMessage(Msg msg) throws IOException, InterruptedException {
		if (msg.getType() == ImageDbMsgType.D_IMAGE_DB_THUMBNAIL_GETTER_ACK_GET_IMAGE_META) {
			RpcReturn rr = (RpcReturn) msg.getDataObj();
			if (rr.succeeded == false) {
				// A failed metadata lookup throws without setting a completion result, unlike a
				// failed thumbnail request.
				throw new RuntimeException(rr.getMsg());
			}
			
			// This is kept in a field because the second reply needs the file path to build the
			// name.
			this.imageMeta = (ImageMeta) rr.get(0);
			
			// The request goes to the host id stored at insert time, not to the master.
			req(imageMeta.fileHostId, ImageDbMsgType.IMAGE_DB_DAEMON_REQ_GET_THUMBNAIL, imageMeta.filePath);
		} else if (msg.getType() == ImageDbMsgType.D_IMAGE_DB_THUMBNAIL_GETTER_ACK_GET_THUMBNAIL) {
			RpcReturn rr = (RpcReturn) msg.getDataObj();
			
			if (rr.succeeded == false) {
				Log.e(rr.getMsg());
				
				/* 알고리즘 결과값 설정 */
				setCompletionResult(null);
			} else {
				// The thumbnail comes from the reply's data field, not from its indexed values.
				byte[] thumbnailBytes = rr.data;
				File imageFile = new File(imageMeta.filePath);
				// Only the last path segment is kept, so "/photos/a/cat.jpg" becomes "cat.jpg".
				String imageFileName = imageFile.getName();
				
				/* 알고리즘 결과값 설정 */
				setCompletionResult(new Pair<String, byte[]>(imageFileName, thumbnailBytes));
			}
			
			/* 알고리즘 종료 */
			exit();
		} else {
			throw new UnknownEnumTypeException(msg.getType());
		}
	}
}
