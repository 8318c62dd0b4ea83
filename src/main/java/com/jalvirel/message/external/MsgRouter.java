/*
 * Picks the local handler for an incoming message by its destination type. Daemon, name node, data
 * node and task tracker messages go to the long-lived handler of the class given, or to
 * TaskTracker. Operator messages go to the running InitMsgHandler whose instance id equals the
 * transaction id. The message is then queued for that handler's thread, so handle returns at once.
 */
package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.DaemonExternalMsgHandler;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.mapreduce.TaskTracker;
import com.jalvirel.util.UnknownEnumTypeException;

/**
 * Hands a message from one host to the handler of this host that it is meant for.
 */
public class MsgRouter {
	protected final DaemonContext daemonContext;
	protected final String replyHostId;
	private final Class<? extends NameNode> clsNameNode;
	private final Class<? extends DataNode> clsDataNode;
	private final Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler;

	public MsgRouter(DaemonContext daemonContext, String replyHostId,
			Class<? extends NameNode> clsNameNode,
			Class<? extends DataNode> clsDataNode,
			Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler) {
		this.daemonContext = daemonContext;
		this.replyHostId = replyHostId;
		this.clsNameNode = clsNameNode;
		this.clsDataNode = clsDataNode;
		this.clsDaemonExternalMsgHandler = clsDaemonExternalMsgHandler;
	}

	public void handle(final IMsgDstType msgDstType, final IMsgType msgType, short transactionId, byte[] data) {
		MsgHandler msgHandler;
		if (msgDstType == MsgType.MsgDstType.DAEMON) {
			msgHandler = daemonContext.getMasterMsgHandler(clsDaemonExternalMsgHandler);
		} else if (msgDstType == MsgType.MsgDstType.NAME_NODE) {
			msgHandler = daemonContext.getMasterMsgHandler(clsNameNode);
		} else if (msgDstType == MsgType.MsgDstType.DATA_NODE) {
			msgHandler = daemonContext.getMasterMsgHandler(clsDataNode);
		} else if (msgDstType == MsgType.MsgDstType.OPERATOR) {
			msgHandler = daemonContext.getInitMsgHandler(InitMsgHandler.class, transactionId);
		} else if (msgDstType == MsgType.MsgDstType.TASK_TRACKER) {
			msgHandler = daemonContext.getMasterMsgHandler(TaskTracker.class);
		} else {
			throw new UnknownEnumTypeException(msgDstType);
		}
		if (msgHandler == null) {
			// A missing handler throws, naming the message type and transaction id, rather than
			// dropping the message silently. This happens, for instance, when an operation has
			// already exited and removed itself.
			throw new IllegalStateException("받을 핸들러 없음 : " + msgType + " / " + transactionId);
		}
		msgHandler.processData(replyHostId, msgType, transactionId, data);
	}
}
