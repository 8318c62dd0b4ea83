/*
 * Lists every message the framework sends between hosts, each with its destination, whether it
 * asks, answers or only informs, and its subject. Names follow destination, sequence, predicate,
 * and toString prints them the same way, e.g. OPERATOR :: ACK_FIND. A Job sends
 * TASK_TRACKER_REQ_RUN_MAP_TASKS and is answered with OPERATOR_ACK_RUN_MAP_TASKS. MsgRouter uses
 * the destination to pick the handler.
 */
package com.jalvirel.message.external;

/**
 * The framework's own message types, built like ImageDbMsgType. OPERATOR messages go to the
 * InitMsgHandler whose id the transaction id carries, whatever its class.
 */
public enum MsgType implements IMsgType {

	////////////////
	// DAEMON //
	////////////////
	DAEMON_REQ_NOTIFY_ALL_ACTIVITY(MsgDstType.DAEMON, MsgSeqType.REQ, MsgPredicate.NOTIFY_ALL_ACTIVITY),
	DAEMON_REQ_JOIN(MsgDstType.DAEMON, MsgSeqType.REQ, MsgPredicate.JOIN),
	DAEMON_REL_HOST_LIST(MsgDstType.DAEMON, MsgSeqType.REL, MsgPredicate.HOST_LIST),

	///////////////////
	// NAME NODE //
	///////////////////
	NAME_NODE_REQ_ALLOCATE(MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.ALLOCATE),
	NAME_NODE_REQ_REGISTER(MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.REGISTER),
	NAME_NODE_REQ_APPEND(MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.APPEND),
	NAME_NODE_REQ_FIND(MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.FIND),

	///////////////////
	// DATA NODE //
	///////////////////
	DATA_NODE_REQ_STORE_SPLIT(MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.STORE_SPLIT),
	DATA_NODE_REQ_READ_SPLIT(MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.READ_SPLIT),
	DATA_NODE_REL_DELETE_SPLIT(MsgDstType.DATA_NODE, MsgSeqType.REL, MsgPredicate.DELETE_SPLIT),

	///////////////////
	// OPERATOR //
	///////////////////
	OPERATOR_ACK_ALLOCATE(MsgDstType.OPERATOR, MsgSeqType.ACK, MsgPredicate.ALLOCATE),
	OPERATOR_ACK_REGISTER(MsgDstType.OPERATOR, MsgSeqType.ACK, MsgPredicate.REGISTER),
	OPERATOR_ACK_APPEND(MsgDstType.OPERATOR, MsgSeqType.ACK, MsgPredicate.APPEND),
	OPERATOR_ACK_FIND(MsgDstType.OPERATOR, MsgSeqType.ACK, MsgPredicate.FIND),
	OPERATOR_ACK_STORE_SPLIT(MsgDstType.OPERATOR, MsgSeqType.ACK, MsgPredicate.STORE_SPLIT),
	OPERATOR_ACK_READ_SPLIT(MsgDstType.OPERATOR, MsgSeqType.ACK, MsgPredicate.READ_SPLIT),
	/**
	 * Every OPERATOR type is an ACK, answering a request an operation made under its instance id.
	 */
	OPERATOR_ACK_RUN_MAP_TASKS(MsgDstType.OPERATOR, MsgSeqType.ACK, MsgPredicate.RUN_MAP_TASKS),

	//////////////////////
	// TASK TRACKER //
	//////////////////////
	TASK_TRACKER_REQ_RUN_MAP_TASKS(MsgDstType.TASK_TRACKER, MsgSeqType.REQ, MsgPredicate.RUN_MAP_TASKS);

	// 클래스 로딩
	static { MsgTypeUtil.register(MsgType.values()); }

	public final IMsgDstType msgDstType;
	public final MsgSeqType msgSeqType;
	public final MsgPredicate msgPredicate;
	public final MsgStructType msgStructType;

	/**
	 * The destinations MsgRouter handles; any other IMsgDstType makes it throw.
	 */
	public enum MsgDstType implements IMsgDstType {
		DAEMON, NAME_NODE, DATA_NODE, OPERATOR, TASK_TRACKER;
	}

	/**
	 * The REQ and ACK of one exchange share a predicate, as FIND does for NAME_NODE_REQ_FIND and
	 * OPERATOR_ACK_FIND.
	 */
	public enum MsgPredicate implements IMsgPredicate {
		NOTIFY_ALL_ACTIVITY, JOIN, HOST_LIST,
		ALLOCATE, REGISTER, APPEND, FIND,
		STORE_SPLIT, READ_SPLIT, DELETE_SPLIT,
		RUN_MAP_TASKS;
	}

	private MsgType(IMsgDstType msgDstType, MsgSeqType msgSeqType, MsgPredicate msgPredicate) {
		this.msgDstType = msgDstType;
		this.msgSeqType = msgSeqType;
		this.msgPredicate = msgPredicate;
		// The layout is not a constructor argument, so every constant gets TYPE1.
		this.msgStructType = MsgStructType.TYPE1;
	}

	@Override
	public IMsgDstType getMsgDstType() {
		return msgDstType;
	}

	@Override
	public MsgSeqType getMsgSeqType() {
		return msgSeqType;
	}

	@Override
	public IMsgPredicate getMsgPredicate() {
		return msgPredicate;
	}

	@Override
	public MsgStructType getMsgStructType() {
		return msgStructType;
	}

	@Override
	public String toString() {
		return msgDstType + " :: " + msgSeqType + "_" + msgPredicate;
	}
}
