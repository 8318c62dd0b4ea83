package com.jalvirel.base;

import android.os.Messenger;

import com.jalvirel.message.internal.IInternalMsgType;

/**
 * The daemon side of a host, as its handlers see it.
 */
public interface IDaemon {
	/**
	 * Sends to the client that asked through replyTo; a null replyTo means the registered client.
	 */
	void sendMsgToClient(Messenger replyTo, IInternalMsgType msgType, Object... args);
}
