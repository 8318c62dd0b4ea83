/*
 * An incoming message as queued for a handler: sender, type, transaction id and raw bytes.
 */
package com.jalvirel.message.external;

import com.jalvirel.util.ByteUtil;

/**
 * A message received from a host; its payload is deserialized when asked for.
 */
public class Msg {
	private final String replyHostId;
	private final IMsgType type;
	private final short transactionId;
	private final byte[] data;

	public Msg(String replyHostId, IMsgType type, short transactionId, byte[] data) {
		this.replyHostId = replyHostId;
		this.type = type;
		this.transactionId = transactionId;
		this.data = data;
	}

	public IMsgType getType() {
		return type;
	}

	public String getReplyHostId() {
		return replyHostId;
	}

	public short getTransactionId() {
		return transactionId;
	}

	/**
	 * The payload is deserialized at every call rather than once.
	 */
	public Object getDataObj() {
		return ByteUtil.deserialize(data);
	}
}
