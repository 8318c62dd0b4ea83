/*
 * Runs as three message rounds with the master and the data hosts. ALLOCATE carries only the split
 * lengths, one STORE_SPLIT per split and host carries the bytes, and REGISTER goes out when
 * numPendingStores returns to zero. Until REGISTER is answered, the path still names its older
 * splits, if any. The overloads without a factor store one copy.
 */
package com.jalvirel.fs.operator;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.splitter.Splitter;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.util.ReflectionUtil;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Writes a local file or bytes into the DFS: the splitter cuts it into numDevices x
 * numSlotsPerDevice splits, the NameNode places each on replicationFactor hosts, and the path is
 * registered, replacing what it held, once every host has stored its splits.
 */
public class DWriter extends InitMsgHandler {
	private Object source;
	private DPath dPath;
	private int replicationFactor;
	private Class<? extends Splitter> clsSplitter;
	private int numSlotsPerDevice;

	private byte[][] splitData;
	private DSplits dSplits;
	private int numPendingStores;

	public DWriter(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}

	public void start(LPath lPath, DPath dPath, Class<? extends Splitter> clsSplitter, int numSlotsPerDevice) {
		start(lPath, dPath, 1, clsSplitter, numSlotsPerDevice);
	}

	public void start(byte[] data, DPath dPath, Class<? extends Splitter> clsSplitter, int numSlotsPerDevice) {
		start(data, dPath, 1, clsSplitter, numSlotsPerDevice);
	}

	public void start(LPath lPath, DPath dPath, int replicationFactor, Class<? extends Splitter> clsSplitter, int numSlotsPerDevice) {
		start((Object) lPath, dPath, replicationFactor, clsSplitter, numSlotsPerDevice);
	}

	public void start(byte[] data, DPath dPath, int replicationFactor, Class<? extends Splitter> clsSplitter, int numSlotsPerDevice) {
		start((Object) data, dPath, replicationFactor, clsSplitter, numSlotsPerDevice);
	}

	private void start(Object source, DPath dPath, int replicationFactor, Class<? extends Splitter> clsSplitter, int numSlotsPerDevice) {
		this.source = source;
		this.dPath = dPath;
		this.replicationFactor = replicationFactor;
		this.clsSplitter = clsSplitter;
		this.numSlotsPerDevice = numSlotsPerDevice;
		super.start();
	}

	@Override
	protected void onRunStarted() {
		// Every host counts as a device, so the split count is hosts times numSlotsPerDevice.
		// Example: 3 hosts and 2 slots give 6 splits.
		int numDevices = ch.getAllHostIds().size();
		// The splitter is built from (source, numDevices, numSlotsPerDevice), so its class needs a
		// constructor for the source's type: of those shown, LineSplitter takes only an LPath,
		// PrefixedBytesSplitter only a byte array, and EvenBytesSplitter either.
		Splitter splitter = (Splitter) ReflectionUtil.newInstance(clsSplitter, new Object[] { source, numDevices, numSlotsPerDevice });
		byte[] data = splitter.getData();
		int[] byteCuts = splitter.getByteCuts();

		splitData = new byte[byteCuts.length - 1][];
		long[] lengths = new long[splitData.length];
		for (int k = 0; k < splitData.length; k++) {
			// The copies are kept until ALLOCATE answers. Example: 10 bytes cut at {0, 5, 10} give
			// two 5-byte splits and lengths {5, 5}.
			splitData[k] = Arrays.copyOfRange(data, byteCuts[k], byteCuts[k + 1]);
			lengths[k] = splitData[k].length;
		}
		req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_ALLOCATE, RpcParams.create(dPath, lengths, replicationFactor));
	}

	@Override
	protected void handleMessage(Msg msg) throws IOException, InterruptedException {
		if (msg.getType() == MsgType.OPERATOR_ACK_ALLOCATE) {
			dSplits = (DSplits) msg.getDataObj();
			// ALLOCATE returns the splits in the order of lengths, so index k pairs each DSplit
			// with its bytes in splitData.
			for (int k = 0; k < dSplits.size(); k++) {
				DSplit dSplit = dSplits.get(k);
				for (String hostId : dSplit.hostIds) {
					numPendingStores++;
					// The append flag is false, as every split file here has a new name.
					req(hostId, MsgType.DATA_NODE_REQ_STORE_SPLIT, RpcParams.create(dSplit.getSplitFileName(), splitData[k], false));
				}
			}
		} else if (msg.getType() == MsgType.OPERATOR_ACK_STORE_SPLIT) {
			if (--numPendingStores == 0) {
				req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_REGISTER, RpcParams.create(dPath, dSplits));
			}
		} else if (msg.getType() == MsgType.OPERATOR_ACK_REGISTER) {
			setCompletionResult(true);
			exit();
		} else {
			throw new UnknownEnumTypeException(msg.getType());
		}
	}
}
