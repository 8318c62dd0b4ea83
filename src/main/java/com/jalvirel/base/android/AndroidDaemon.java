/*
 * Delivers daemon output to the client: it wraps the type and arguments in an InternalMsg and
 * sends it through a Messenger.
 */
package com.jalvirel.base.android;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvirel.base.IDaemon;
import com.jalvirel.message.internal.IInternalMsgType;
import com.jalvirel.message.internal.InternalMsg;

/**
 * The daemon of a host as its handlers reach the client: through the client's Messenger.
 */
public class AndroidDaemon implements IDaemon {
	private final Messenger registeredClient;

	public AndroidDaemon(Messenger registeredClient) {
		this.registeredClient = registeredClient;
	}

	@Override
	public void sendMsgToClient(Messenger replyTo, IInternalMsgType msgType, Object... args) {
		// Message.obtain takes a Message from Android's pool instead of allocating a new one for
		// each send.
		Message message = Message.obtain();
		message.obj = new InternalMsg(msgType, args);
		try {
			(replyTo != null ? replyTo : registeredClient).send(message);
		} catch (RemoteException e) {
			// A RemoteException, raised when the receiving side is gone, is rethrown unchecked so
			// callers need not declare it.
			throw new RuntimeException(e);
		}
	}
}
