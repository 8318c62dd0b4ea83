/*
 * Dispatches the daemon's messages to the client on the main looper. The first argument of an
 * ACK_RUN_JOB goes to daemonClient as the result of the pending REQ_RUN_JOB, and the string of a
 * NOTIFY_STATUS goes to the user interface.
 */
package com.jalvirel.message.internal.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvirel.base.IDaemonClient;
import com.jalvirel.base.IInterface;
import com.jalvirel.base.IWfP2pGroup;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.message.internal.DaemonMsgType;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.util.UnknownEnumTypeException;

/**
 * The client's messages from its daemon, on the main thread: answers go back to the listener of
 * their request, statuses to the user.
 */
public class DaemonClientAndroidMsgHandler extends Handler {
	protected final IDaemonClient daemonClient;
	protected final IInterface iInterface;

	public DaemonClientAndroidMsgHandler(IDaemonClient daemonClient, IInterface iInterface, NetworkMode networkMode, Activity activity, IWfP2pGroup wfP2pGroup) {
		// Bound to the main looper, so showStatus and returnResultFor run on the UI thread
		// whichever thread sent the message.
		super(Looper.getMainLooper());
		this.daemonClient = daemonClient;
		this.iInterface = iInterface;
	}

	@Override
	public void handleMessage(Message message) {
		abstractHandleMessage((InternalMsg) message.obj);
	}

	public void abstractHandleMessage(final InternalMsg msg) {
		if (msg.type == DaemonClientMsgType.ACK_RUN_JOB) {
			daemonClient.returnResultFor(DaemonMsgType.REQ_RUN_JOB, msg.get(0));
		} else if (msg.type == DaemonClientMsgType.NOTIFY_STATUS) {
			iInterface.showStatus((String) msg.get(0));
		} else {
			// A type outside the two handled ones throws on the main thread.
			throw new UnknownEnumTypeException(msg.type);
		}
	}
}
