/*
 * Runs client requests on the daemon's looper. handleMessage records the sender's Messenger, then
 * abstractHandleMessage builds a JobRunner by reflection from the request's class name and string
 * values, runs it with the daemon context, and answers ACK_RUN_JOB with whether that worked.
 * replyTo is a field set anew for each message, so the reply always goes to the Messenger of the
 * message being handled. Messages are handled one after another on the looper thread.
 */
package com.jalvirel.message.internal.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.IDaemon;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.message.internal.DaemonMsgType;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.util.Params;
import com.jalvirel.util.UnknownEnumTypeException;

import java.lang.reflect.Constructor;

/**
 * The daemon's requests from its client, handled one at a time on the daemon's thread (the looper
 * in params "looper"). replyTo is the Messenger of the request being handled.
 */
public class DaemonAndroidMsgHandler extends Handler {
	protected final DaemonContext daemonContext;
	protected final IDaemon daemon;
	protected Messenger replyTo;

	public DaemonAndroidMsgHandler(DaemonContext daemonContext, IDaemon daemon, Params params) {
		// The looper is read from params under the key "looper", so the caller's Params must hold
		// it.
		super((Looper) params.get("looper"));
		this.daemonContext = daemonContext;
		this.daemon = daemon;
	}

	@Override
	public void handleMessage(Message message) {
		// Set before handling so that the reply in abstractHandleMessage reaches this message's
		// sender.
		replyTo = message.replyTo;
		abstractHandleMessage((InternalMsg) message.obj);
	}

	/**
	 * Runs a demo: its JobRunner is made from the class name and the constructor values, and run as
	 * the daemon runs runners; the answer is whether it started.
	 */
	public void abstractHandleMessage(InternalMsg msg) {
		// Only REQ_RUN_JOB is accepted; any other type throws on the looper thread.
		if (msg.type != DaemonMsgType.REQ_RUN_JOB) {
			throw new UnknownEnumTypeException(msg.type);
		}
		boolean started;
		try {
			JobRunner jobRunner = newJobRunner((String) msg.get(0), (String[]) msg.get(1));
			jobRunner.run(daemonContext);
			started = true;
		} catch (Exception e) {
			Log.e("데모 실행 실패 : " + e);
			e.printStackTrace();
			started = false;
		}
		daemon.sendMsgToClient(replyTo, DaemonClientMsgType.ACK_RUN_JOB, started);
	}

	/**
	 * The public constructor with as many parameters as values, each value read as its
	 * parameter's type.
	 */
	private static JobRunner newJobRunner(String className, String[] values) throws Exception {
		for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			// Constructors are tried in getConstructors order, and the first with the right
			// parameter count is used; a value that fails to parse ends the search instead of
			// trying the next constructor.
			if (types.length != values.length) continue;
			Object[] args = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				// Only int, float and boolean are parsed, and every other parameter gets the
				// string itself. Boolean.parseBoolean gives true only for "true" in any case, so
				// "yes" becomes false.
				if (types[i] == int.class) args[i] = Integer.parseInt(values[i]);
				else if (types[i] == float.class) args[i] = Float.parseFloat(values[i]);
				else if (types[i] == boolean.class) args[i] = Boolean.parseBoolean(values[i]);
				else args[i] = values[i];
			}
			return (JobRunner) constructor.newInstance(args);
		}
		throw new IllegalArgumentException(className + " : " + values.length + "개 값을 받는 생성자 없음");
	}
}
