/*
 * MsgTypeUtil casts implementations to Enum, so message types must be enum constants.
 */
package com.jalvirel.message.external;

/**
 * A message type between hosts: where it goes, its stage, what it asks and its layout.
 */
public interface IMsgType {
	IMsgDstType getMsgDstType();

	MsgSeqType getMsgSeqType();

	IMsgPredicate getMsgPredicate();

	MsgStructType getMsgStructType();
}
