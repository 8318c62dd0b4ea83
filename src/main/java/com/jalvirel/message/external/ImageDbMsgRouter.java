/*
 * Routes an incoming external message to the handler for its destination. The image DB manager is
 * looked up by class alone, while the inserter, deleter and thumbnail getter are also looked up by
 * the message's transaction id. Each handler gets the reply host id, message type, transaction id
 * and raw payload. Any other destination falls through to the base router.
 */
package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.DaemonExternalMsgHandler;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.image_db.ImageDbManager;
import com.jalvirel.image_db.operator.DImageDbDeleter;
import com.jalvirel.image_db.operator.DImageDbInserter;
import com.jalvirel.image_db.operator.DImageDbThumbnailGetter;

/**
 * 메시지 목적지를 찾아서 메시지를 전달하는 역할
 */
public class ImageDbMsgRouter extends MsgRouter {

	public ImageDbMsgRouter(DaemonContext daemonContext, String replyHostId, 
			Class<? extends NameNode> clsNameNode, 
			Class<? extends DataNode> clsDataNode, 
			Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler) {
		super(daemonContext, replyHostId, clsNameNode, clsDataNode, clsDaemonExternalMsgHandler);
	}

	@Override
	public void handle(final IMsgDstType msgDstType, final IMsgType msgType, short transactionId, byte[] data) {	
		if (msgDstType == ImageDbMsgType.ImageDbMsgDstType.IMAGE_DB_MANAGER) {
			// Unlike the three branches below, this lookup takes no transaction id.
			ImageDbManager idm = (ImageDbManager) daemonContext.getMasterMsgHandler(ImageDbManager.class);
			idm.processData(replyHostId, msgType, transactionId, data);
		} else if (msgDstType == ImageDbMsgType.ImageDbMsgDstType.D_IMAGE_DB_INSERTER) {
			DImageDbInserter dImageDbInserter = (DImageDbInserter) daemonContext.getInitMsgHandler(DImageDbInserter.class, transactionId);
			dImageDbInserter.processData(replyHostId, msgType, transactionId, data);
		} else if (msgDstType == ImageDbMsgType.ImageDbMsgDstType.D_IMAGE_DB_DELETER) {
			DImageDbDeleter dImageDbDeleter = (DImageDbDeleter) daemonContext.getInitMsgHandler(DImageDbDeleter.class, transactionId);
			dImageDbDeleter.processData(replyHostId, msgType, transactionId, data);
		} else if (msgDstType == ImageDbMsgType.ImageDbMsgDstType.D_IMAGE_DB_THUMBNAIL_GETTER) {
			DImageDbThumbnailGetter dImageDbThumbnailGetter = (DImageDbThumbnailGetter) daemonContext.getInitMsgHandler(DImageDbThumbnailGetter.class, transactionId);
			dImageDbThumbnailGetter.processData(replyHostId, msgType, transactionId, data);
		} else { // to fsm, nn, dn
			// Destinations outside ImageDbMsgDstType, such as the shared daemon, name node and
			// data node ones, are handled by the base router.
			super.handle(msgDstType, msgType, transactionId, data);
		}
	}
}
