/*
 * Runs as a FIND at the master, followed, when data is wanted, by reads that resume in
 * readNextSplits after every READ_SPLIT answer. A split held elsewhere is asked of its first
 * listed host, one request at a time, so the bytes land in baos in split order.
 */
package com.jalvirel.fs.operator;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.Lfs;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Finds a DFS file's splits at the NameNode and, when asked to, reads them in order: from this
 * host's store where it holds a split, else from a host that does. The result is the DSplits, or
 * the bytes; null for a path that does not exist.
 */
public class DReader extends InitMsgHandler {
	private DPath dPath;
	private boolean readsData;

	private DSplits dSplits;
	/**
	 * Index of the next split to read; it is kept between messages so readNextSplits resumes where
	 * it stopped.
	 */
	private int idxSplit;
	private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

	public DReader(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}

	public void start(DPath dPath, boolean readsData) {
		this.dPath = dPath;
		this.readsData = readsData;
		super.start();
	}

	@Override
	protected void onRunStarted() {
		req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_FIND, dPath);
	}

	@Override
	protected void handleMessage(Msg msg) throws IOException, InterruptedException {
		if (msg.getType() == MsgType.OPERATOR_ACK_FIND) {
			dSplits = (DSplits) msg.getDataObj();
			if (dSplits == null || !readsData) {
				setCompletionResult(dSplits);
				exit();
				return;
			}
			readNextSplits();
		} else if (msg.getType() == MsgType.OPERATOR_ACK_READ_SPLIT) {
			baos.write(((RpcReturn) msg.getDataObj()).data);
			// Step past the split just answered before resuming the loop.
			idxSplit++;
			readNextSplits();
		} else {
			throw new UnknownEnumTypeException(msg.getType());
		}
	}

	private void readNextSplits() throws IOException {
		for (; idxSplit < dSplits.size(); idxSplit++) {
			DSplit dSplit = dSplits.get(idxSplit);
			if (dSplit.hostIds.contains(ch.getHostId())) {
				baos.write(Lfs.get().read(DLPath.create(dSplit.getSplitFileName())));
			} else {
				req(dSplit.hostIds.get(0), MsgType.DATA_NODE_REQ_READ_SPLIT, dSplit.getSplitFileName());
				return;
			}
		}
		// A path whose split list is empty gives an empty array.
		setCompletionResult(baos.toByteArray());
		exit();
	}
}
