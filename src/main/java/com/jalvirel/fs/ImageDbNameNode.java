/*
 * Coordinates deleting one image's features across every data node holding a split of a feature db
 * file. A request looks up the file's splits and sends one delete per split per host, all under
 * one temporary transaction id; data-node acks arrive under that id, failures are kept in
 * failures, and once hasNoMoreRequest holds, the original requester gets the kept failure or
 * success. Other messages go to NameNode.
 */
package com.jalvirel.fs;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.ImageDbMsgType;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;

import java.util.HashMap;

public class ImageDbNameNode extends NameNode {
	/** A failed data-node ack of each open delete transaction, by its temp id. */
	private final HashMap<Short, RpcReturn> failures = new HashMap<Short, RpcReturn>();

	public ImageDbNameNode(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}

	@Override
	protected void handleMessage(Msg msg) {
		if (msg.getType() == ImageDbMsgType.IMAGE_DB_NAME_NODE_REQ_DELETE_FEATURE) {
			RpcParams rpcParams = (RpcParams) msg.getDataObj();
			int imageId = (Integer) rpcParams.get(0);
			DPath dFeatureDbPath = (DPath) rpcParams.get(1);
			int lenRecord = (Integer) rpcParams.get(2);
			DSplits foundDSplits = nnHelper.find(dFeatureDbPath);
			
			if (foundDSplits == null) {
				// 삭제할 파일이 없으면 메시지를 보낸 호스트에 삭제 종료를 알림
				ack(msg.getReplyHostId(), ImageDbMsgType.D_IMAGE_DB_DELETER_ACK_DELETE_FEATURE, RpcReturn.success().setMsg("삭제할 파일이 없음"));
				return;
			}
			
			// One id is shared by every send below, so acks from all splits and hosts count toward
			// the same transaction.
			short tempTransactionId = generateTempTransactionId(ImageDbMsgType.IMAGE_DB_DATA_NODE_REL_DELETE_FEATURE);
			
			for (DSplit foundDSplit : foundDSplits) {
				// foundDSplit이 등록된 DATA_NODE에게 feature 삭제 요청
				for (String hostId : foundDSplit.hostIds) {
					rpcParams = RpcParams.create(imageId, foundDSplit, lenRecord);
					rel(hostId, ImageDbMsgType.IMAGE_DB_DATA_NODE_REL_DELETE_FEATURE, tempTransactionId, rpcParams);
				}
			}
		} else if (msg.getType() == ImageDbMsgType.IMAGE_DB_NAME_NODE_ACK_DELETE_FEATURE) {
			RpcReturn rpcReturn = (RpcReturn) msg.getDataObj();
				
			// A failed data-node ack is kept, and the requester gets it in place of success.
			if (!rpcReturn.succeeded) {
				// put replaces an earlier failure with the same id, so with several failing hosts
				// the last one reported reaches the requester.
				failures.put(msg.getTransactionId(), rpcReturn);
			}
				
			if (hasNoMoreRequest(msg)) {
				// Removing the entry here stops the map from keeping finished transactions.
				RpcReturn failure = failures.remove(msg.getTransactionId());
				String orgHostId = restoreOrgMsgInfo(msg);
				
				ack(orgHostId, ImageDbMsgType.D_IMAGE_DB_DELETER_ACK_DELETE_FEATURE, failure != null ? failure : RpcReturn.success());
			}
		} else {
			super.handleMessage(msg);
		}
	}
}
