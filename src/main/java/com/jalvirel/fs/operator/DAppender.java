/*
 * Appends in two message rounds. The master's APPEND picks the target split and says whether it
 * already exists. Then every host of that split gets a STORE_SPLIT with the bytes and that flag,
 * and the result is true once all of them have answered. The merge test uses newSplitLength, while
 * the split grows by data.length.
 */
package com.jalvirel.fs.operator;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.IOException;

/**
 * Appends bytes to a DFS file: to its last split, on all the split's hosts, while that split's
 * length plus newSplitLength fits mergeLimitLength; else to a new split on replicationFactor
 * hosts. A path that does not exist yet gets its first split.
 */
public class DAppender extends InitMsgHandler {
	private byte[] data;
	private DPath dPath;
	private int replicationFactor;
	private long mergeLimitLength;
	private long newSplitLength;

	/**
	 * Raised before each store request is sent and lowered for each answer; reaching zero after
	 * the last answer ends the run.
	 */
	private int numPendingStores;

	public DAppender(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}

	public void start(byte[] data, DPath dPath, int replicationFactor, long mergeLimitLength, long newSplitLength) {
		this.data = data;
		this.dPath = dPath;
		this.replicationFactor = replicationFactor;
		this.mergeLimitLength = mergeLimitLength;
		this.newSplitLength = newSplitLength;
		super.start();
	}

	@Override
	protected void onRunStarted() {
		// Only the length goes to the master; the bytes stay here until the target split is known.
		req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_APPEND,
				RpcParams.create(dPath, replicationFactor, mergeLimitLength, newSplitLength, (long) data.length));
	}

	@Override
	protected void handleMessage(Msg msg) throws IOException, InterruptedException {
		if (msg.getType() == MsgType.OPERATOR_ACK_APPEND) {
			RpcParams rp = (RpcParams) msg.getDataObj();
			DSplit target = (DSplit) rp.get(0);
			boolean append = (Boolean) rp.get(1);
			for (String hostId : target.hostIds) {
				numPendingStores++;
				req(hostId, MsgType.DATA_NODE_REQ_STORE_SPLIT, RpcParams.create(target.getSplitFileName(), data, append));
			}
		} else if (msg.getType() == MsgType.OPERATOR_ACK_STORE_SPLIT) {
			if (--numPendingStores == 0) {
				setCompletionResult(true);
				exit();
			}
		} else {
			throw new UnknownEnumTypeException(msg.getType());
		}
	}
}
