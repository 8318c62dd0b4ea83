/*
 * Message handler serving the split files on this host. Through Lfs it stores, reads and deletes
 * files under the DFS folder. It acknowledges stores and reads to the requesting host.
 */
package com.jalvirel.fs;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DLPath;
import com.jalvirel.message.external.MasterMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

/**
 * Every host's store of split files, under its DFS folder.
 */
public class DataNode extends MasterMsgHandler {
	protected final IDfsListener dfsListener;

	public DataNode(String threadName, DaemonContext daemonContext, short instanceId, IDfsListener dfsListener) {
		super(threadName, daemonContext, instanceId);
		// May be null, since DaemonContext creates the DataNode with a null listener.
		this.dfsListener = dfsListener;
	}

	@Override
	protected void handleMessage(Msg msg) {
		if (msg.getType() == MsgType.DATA_NODE_REQ_STORE_SPLIT) {
			// Parameter 0 is the split file name, 1 is the bytes and 2 is the append flag.
			RpcParams rp = (RpcParams) msg.getDataObj();
			DLPath dlSplitPath = DLPath.create((String) rp.get(0));
			Lfs.get().write(dlSplitPath, (byte[]) rp.get(1), (Boolean) rp.get(2));
			// The ack is sent only after the write returns; a failed write throws from Lfs, and
			// then no ack is sent.
			ack(msg.getReplyHostId(), MsgType.OPERATOR_ACK_STORE_SPLIT, RpcReturn.success());
		} else if (msg.getType() == MsgType.DATA_NODE_REQ_READ_SPLIT) {
			DLPath dlSplitPath = DLPath.create((String) msg.getDataObj());
			// The whole split file is read into memory and returned in the ack.
			ack(msg.getReplyHostId(), MsgType.OPERATOR_ACK_READ_SPLIT, RpcReturn.success(Lfs.get().read(dlSplitPath)));
		} else if (msg.getType() == MsgType.DATA_NODE_REL_DELETE_SPLIT) {
			// No reply is sent, and the result of delete is not checked.
			DLPath.create((String) msg.getDataObj()).toFile().delete();
		} else {
			throw new UnknownEnumTypeException(msg.getType());
		}
	}
}
