/*
 * Answers four requests against a path-to-splits table that NnHelper saves on every change.
 * ALLOCATE places new splits without recording them, REGISTER records a path and deletes its older
 * split files, APPEND grows the last split or adds one, and FIND returns the splits. Placement
 * ranks hosts by the bytes the table gives them plus what the current request has already placed.
 * The temp-transaction methods let a request be answered only after all its counted sub-requests
 * have come back.
 */
package com.jalvirel.fs;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.IMsgType;
import com.jalvirel.message.external.MasterMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.MetadataUtil;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The master's table of DFS files: which splits a path has and which hosts hold them.
 */
public class NameNode extends MasterMsgHandler {
	private static final String TABLE_FILE_NAME = "NAME_NODE_TABLE";

	/**
	 * The table, saved after every change so that the DFS outlives a restart.
	 */
	protected static class NnHelper {
		private final File tableFile = DLPath.create(TABLE_FILE_NAME).toFile();
		private final HashMap<DPath, DSplits> table;

		@SuppressWarnings("unchecked")
		NnHelper() {
			// Loads the map from tableFile through MetadataUtil, handing it an empty map as the
			// initial table.
			table = (HashMap<DPath, DSplits>) MetadataUtil.open(tableFile,
					new MetadataUtil.MetadataInitializer(new HashMap<DPath, DSplits>()));
		}

		/**
		 * Null for a path never put: APPEND then starts the file, and DReader reports the path as
		 * missing.
		 */
		public DSplits find(DPath dPath) {
			return table.get(dPath);
		}

		/**
		 * Saves on every put, also when the value is the same object changed in place, as APPEND
		 * does; returns what the path held before, or null.
		 */
		DSplits put(DPath dPath, DSplits dSplits) {
			DSplits old = table.put(dPath, dSplits);
			save();
			return old;
		}

		void save() {
			MetadataUtil.save(tableFile, table);
		}

		/**
		 * Bytes of all splits that each host holds.
		 */
		HashMap<String, Long> loads(ArrayList<String> hostIds) {
			// Every listed host starts at 0, so hosts that hold nothing are still ranked by
			// allocate; hosts not in hostIds are skipped. Example: a 100-byte split on a and b and
			// a 50-byte split on b give a=100, b=150, c=0.
			HashMap<String, Long> loads = new HashMap<String, Long>();
			for (String hostId : hostIds) {
				loads.put(hostId, 0L);
			}
			for (DSplits dSplits : table.values()) {
				for (DSplit dSplit : dSplits) {
					for (String hostId : dSplit.hostIds) {
						if (loads.containsKey(hostId)) loads.put(hostId, loads.get(hostId) + dSplit.length);
					}
				}
			}
			return loads;
		}
	}

	/**
	 * A request answered only after several sub-requests: whom to answer, under which id, and how
	 * many sub-requests are still unanswered.
	 */
	private static class TempTransaction {
		String orgHostId;
		short orgTransactionId;
		int numRequests;
	}

	protected final NnHelper nnHelper = new NnHelper();
	private final HashMap<Short, TempTransaction> tempTransactions = new HashMap<Short, TempTransaction>();
	private short nextTempTransactionId = 1;

	public NameNode(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}

	@Override
	protected void handleMessage(Msg msg) {
		if (msg.getType() == MsgType.NAME_NODE_REQ_ALLOCATE) {
			RpcParams rp = (RpcParams) msg.getDataObj();
			DPath dPath = (DPath) rp.get(0);
			long[] lengths = (long[]) rp.get(1);
			int replicationFactor = (Integer) rp.get(2);

			// Loads are computed once and allocate adds each split to them, so one file's splits
			// spread out. Example: idle hosts a and b, factor 1, lengths {10, 10}: the first split
			// goes to a, which rises to 10, and the second goes to b.
			HashMap<String, Long> loads = currentLoads();
			DSplits dSplits = new DSplits();
			for (long length : lengths) {
				dSplits.add(new DSplit(dPath.toString(), allocate(replicationFactor, length, loads), length));
			}
			// Nothing is recorded yet; the writer registers these splits once their hosts have
			// stored them.
			ack(msg.getReplyHostId(), MsgType.OPERATOR_ACK_ALLOCATE, dSplits);
		} else if (msg.getType() == MsgType.NAME_NODE_REQ_REGISTER) {
			RpcParams rp = (RpcParams) msg.getDataObj();
			DSplits old = nnHelper.put((DPath) rp.get(0), (DSplits) rp.get(1));
			// what the path held before is dropped from its hosts
			if (old != null) {
				for (DSplit dSplit : old) {
					for (String hostId : dSplit.hostIds) {
						// Id 0 is not among the temp ids, which are counted from 1, so rel counts
						// nothing for these deletions.
						rel(hostId, MsgType.DATA_NODE_REL_DELETE_SPLIT, (short) 0, dSplit.getSplitFileName());
					}
				}
			}
			ack(msg.getReplyHostId(), MsgType.OPERATOR_ACK_REGISTER, RpcReturn.success());
		} else if (msg.getType() == MsgType.NAME_NODE_REQ_APPEND) {
			RpcParams rp = (RpcParams) msg.getDataObj();
			DPath dPath = (DPath) rp.get(0);
			int replicationFactor = (Integer) rp.get(1);
			long mergeLimitLength = (Long) rp.get(2);
			long newSplitLength = (Long) rp.get(3);
			long dataLength = (Long) rp.get(4);

			DSplits dSplits = nnHelper.find(dPath);
			DSplit last = dSplits == null ? null : dSplits.get(dSplits.size() - 1);
			// The test uses newSplitLength, but the split grows by dataLength. Example: last split
			// 60, newSplitLength 30, limit 100: 90 <= 100, so the bytes join the last split; with
			// newSplitLength 50, a new split of dataLength bytes is placed.
			boolean append = last != null && last.length + newSplitLength <= mergeLimitLength;
			DSplit target;
			if (append) {
				target = last;
				target.length += dataLength;
			} else {
				target = new DSplit(dPath.toString(), allocate(replicationFactor, dataLength, currentLoads()), dataLength);
				if (dSplits == null) dSplits = new DSplits();
				dSplits.add(target);
			}
			nnHelper.put(dPath, dSplits);
			// DAppender forwards the append flag to every host of target along with the bytes.
			ack(msg.getReplyHostId(), MsgType.OPERATOR_ACK_APPEND, RpcParams.create(target, append));
		} else if (msg.getType() == MsgType.NAME_NODE_REQ_FIND) {
			// FIND's data is the DPath itself, not RpcParams; an unknown path is answered with
			// null.
			ack(msg.getReplyHostId(), MsgType.OPERATOR_ACK_FIND, nnHelper.find((DPath) msg.getDataObj()));
		} else {
			throw new UnknownEnumTypeException(msg.getType());
		}
	}

	private HashMap<String, Long> currentLoads() {
		return nnHelper.loads(ch.getAllHostIds());
	}

	/**
	 * The min(replicationFactor, members) least loaded hosts, in member order where loads tie;
	 * the split's length is added to their loads.
	 */
	private ArrayList<String> allocate(int replicationFactor, long length, final HashMap<String, Long> loads) {
		ArrayList<String> hostIds = ch.getAllHostIds();
		// Collections.sort is stable, so tied hosts keep the order getAllHostIds gave. Example:
		// loads a=5, b=0, c=5 and factor 2 sort to b, a, c, and b and a are chosen.
		Collections.sort(hostIds, (lhs, rhs) -> Long.compare(loads.get(lhs), loads.get(rhs)));
		// A negative factor makes subList throw; the copy keeps the result apart from hostIds.
		ArrayList<String> chosen = new ArrayList<String>(hostIds.subList(0, Math.min(replicationFactor, hostIds.size())));
		for (String hostId : chosen) {
			// a split counts at least one byte, so that empty splits spread too
			loads.put(hostId, loads.get(hostId) + Math.max(1, length));
		}
		return chosen;
	}

	/**
	 * A transaction id for requests sent on behalf of the message being handled; rel counts them.
	 */
	protected short generateTempTransactionId(IMsgType msgType) {
		// Must run while curMsg is the message to be answered later, and before the rels it should
		// count, since rel counts only for an id already in the map.
		TempTransaction tt = new TempTransaction();
		tt.orgHostId = curMsg.getReplyHostId();
		tt.orgTransactionId = curMsg.getTransactionId();
		short tempTransactionId = nextTempTransactionId++;
		tempTransactions.put(tempTransactionId, tt);
		Log.d(msgType + " 임시 트랜잭션 : " + tempTransactionId);
		return tempTransactionId;
	}

	@Override
	protected void rel(String hostId, IMsgType msgType, short transactionId, Object data) {
		TempTransaction tt = tempTransactions.get(transactionId);
		if (tt != null) tt.numRequests++;
		super.rel(hostId, msgType, transactionId, data);
	}

	/**
	 * Counts the answer msg; true when it was the last outstanding one of its temp transaction.
	 */
	protected boolean hasNoMoreRequest(Msg msg) {
		TempTransaction tt = tempTransactions.get(msg.getTransactionId());
		// Expects the entry to exist, so it must come before restoreOrgMsgInfo removes it.
		return --tt.numRequests == 0;
	}

	/**
	 * Ends msg's temp transaction: the next ack carries the original transaction id, and the
	 * original requester's host is returned.
	 */
	protected String restoreOrgMsgInfo(Msg msg) {
		TempTransaction tt = tempTransactions.remove(msg.getTransactionId());
		setCurTransactionId(tt.orgTransactionId);
		return tt.orgHostId;
	}
}
