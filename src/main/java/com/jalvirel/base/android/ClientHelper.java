/*
 * Builds and owns both sides of one host. The constructor sets Environment, builds the client
 * Handler and the DaemonContext, builds the daemon Handler on its own thread, and starts the
 * context last. Requests go to the daemon through daemonMessenger with clientMessenger as the
 * reply address. Each request's listener waits in resultListeners under its type until
 * returnResultFor takes it off in FIFO order; both methods share that map under this object's
 * lock. shutdown ends the context first, then the daemon thread.
 */
package com.jalvirel.base.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.IDaemonClient;
import com.jalvirel.base.IInterface;
import com.jalvirel.environment.Environment;
import com.jalvirel.message.internal.IInternalMsgType;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.util.Params;
import com.jalvirel.util.ReflectionUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Starts a host for its Activity: settings from the Activity's extras (hostAddr, masterAddr,
 * port, rootDir), the daemon context and its handlers from the Params' classes, the daemon's
 * thread and the channels; the master (initializer) starts the group, another host joins it.
 */
public class ClientHelper implements IDaemonClient {
	private final DaemonContext daemonContext;
	private final HandlerThread daemonThread;
	private final Messenger clientMessenger;
	private final Messenger daemonMessenger;
	/**
	 * Holds one FIFO queue of waiting listeners per request type, guarded by this object's lock.
	 */
	private final HashMap<IInternalMsgType, LinkedList<ResultListener>> resultListeners = new HashMap<IInternalMsgType, LinkedList<ResultListener>>();

	@SuppressWarnings("unchecked")
	public ClientHelper(Activity activity, boolean initializer, Params params) {
		Intent intent = activity.getIntent();
		String hostAddr = intent.hasExtra("hostAddr") ? intent.getStringExtra("hostAddr") : "127.0.0.1";
		// The initializer is its own master, so the masterAddr extra is ignored for it; a host
		// without that extra also uses its own address.
		String masterAddr = !initializer && intent.hasExtra("masterAddr") ? intent.getStringExtra("masterAddr") : hostAddr;
		File rootDir = intent.hasExtra("rootDir") ? new File(intent.getStringExtra("rootDir")) : activity.getExternalFilesDir(null);
		// Set before the context is built, so code run during its construction reads these values;
		// the port falls back to DEFAULT_PORT when the extra is absent.
		Environment.set(hostAddr, masterAddr, intent.getIntExtra("port", Environment.DEFAULT_PORT), rootDir);

		Handler clientHandler = (Handler) ReflectionUtil.newInstance((Class<?>) params.get("clsDaemonClientInternalMsgHandler"),
				new Object[] { this, (IInterface) activity, params.get("networkMode"), activity, null });
		clientMessenger = new Messenger(clientHandler);
		// The daemon's default receiver is this client's Messenger, so daemon output sent without
		// a replyTo lands in clientHandler.
		AndroidDaemon daemon = new AndroidDaemon(clientMessenger);

		daemonContext = (DaemonContext) ReflectionUtil.newInstance((Class<?>) params.get("clsDaemonContext"), new Object[] {
				daemon, params.get("clsMsgRouter"), params.get("clsChannelMonitor"), params.get("clsChannelHouse"),
				params.get("clsNameNode"), params.get("clsDataNode"), params.get("clsDaemonExternalMsgHandler"), params.get("networkMode") });

		daemonThread = new HandlerThread("daemon");
		// The thread must be running before getLooper, which waits until its looper is ready.
		daemonThread.start();
		// Put into params before the daemon handler is built, because params is passed to that
		// handler's constructor.
		params.put("looper", daemonThread.getLooper());
		Handler daemonHandler = (Handler) ReflectionUtil.newInstance((Class<?>) params.get("clsDaemonInternalMsgHandler"),
				new Object[] { daemonContext, daemon, params });
		daemonMessenger = new Messenger(daemonHandler);

		try {
			// Started only after both Messengers exist.
			daemonContext.start();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void sendMsgToDaemon(IInternalMsgType msgType, ResultListener resultListener, Object[] args) {
		if (!resultListeners.containsKey(msgType)) resultListeners.put(msgType, new LinkedList<ResultListener>());
		// The listener is queued before the message goes out, so an answer that comes back at once
		// still finds it.
		resultListeners.get(msgType).add(resultListener);

		Message message = Message.obtain();
		message.obj = new InternalMsg(msgType, args);
		// Tells the daemon where to send the answer.
		message.replyTo = clientMessenger;
		try {
			daemonMessenger.send(message);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void returnResultFor(IInternalMsgType reqType, Object result) {
		ResultListener resultListener;
		synchronized (this) {
			// Polls under the lock but runs the listener outside it, so user code never holds the
			// lock. Example: if two REQ_RUN_JOB requests A and B are sent in that order, the first
			// answer goes to A's listener.
			resultListener = resultListeners.get(reqType).poll();
		}
		resultListener.onResult(result);
	}

	/**
	 * Stops the host: its channels, handlers and daemon thread.
	 */
	public void shutdown() {
		daemonContext.shutdown();
		// The context is shut down first; quitting the thread then stops the daemon handler's
		// looper.
		daemonThread.quit();
	}
}
