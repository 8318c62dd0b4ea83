/*
 * Runs one thread per handler. processData, called from other threads, queues a message. onRunning
 * calls onRunStarted once, then takes messages one by one and calls handleMessage, passing any
 * exception to onError. exit sets a flag and queues a marker; when the loop ends, the handler
 * removes itself from the daemon context. req tags outgoing requests with instanceId so answers
 * find this handler, and ack answers with the transaction id of the message in hand.
 */
package com.jalvirel.message.external;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.util.HandyThread;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread that handles the messages queued for it one at a time. Its instance id is the
 * transaction id of what it asks; an answer carries the transaction id of the message being
 * handled.
 */
public abstract class MsgHandler extends HandyThread {
	/**
	 * A marker compared by identity; the loop breaks on it, so its null fields are never read.
	 */
	private static final Msg EXIT = new Msg(null, null, (short) 0, null);

	protected final DaemonContext daemonContext;
	protected final ChannelHouse ch;
	protected final short instanceId;

	private final LinkedBlockingQueue<Msg> queue = new LinkedBlockingQueue<Msg>();
	/**
	 * volatile because exit may be called from a thread other than the loop's.
	 */
	private volatile boolean exited = false;
	private short curTransactionId;
	/**
	 * The message being handled.
	 */
	protected Msg curMsg;

	public MsgHandler(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName);
		this.daemonContext = daemonContext;
		this.ch = daemonContext.getChannelHouse();
		this.instanceId = instanceId;
	}

	public short getInstanceId() {
		return instanceId;
	}

	public void processData(String replyHostId, IMsgType msgType, short transactionId, byte[] data) {
		queue.add(new Msg(replyHostId, msgType, transactionId, data));
	}

	protected abstract void handleMessage(Msg msg) throws IOException, InterruptedException;

	/**
	 * Runs on this handler's thread before the first message.
	 */
	protected void onRunStarted() {
	}

	/**
	 * A message whose handling threw: logged, and the handler goes on with the next.
	 */
	protected void onError(Exception e) {
		Log.e(getThread().getName() + " : " + e);
		e.printStackTrace();
	}

	@Override
	protected void onRunning() throws InterruptedException {
		try {
			// An exception from onRunStarted does not reach onError; it leaves the loop, and
			// finally still unregisters the handler.
			onRunStarted();
			// The flag is checked only between messages. After exit is called from inside
			// handleMessage, the loop stops at the next check without taking the marker.
			while (!exited) {
				Msg msg = queue.take();
				if (msg == EXIT) break;
				curMsg = msg;
				// Saved before handling, so an ack sent inside handleMessage answers this message.
				curTransactionId = msg.getTransactionId();
				try {
					handleMessage(msg);
				} catch (Exception e) {
					onError(e);
				}
			}
		} finally {
			exited = true;
			daemonContext.removeMsgHandler(this);
		}
	}

	/**
	 * Ends the handler after the message being handled; from another thread, after the queued ones
	 * before it.
	 */
	public void exit() {
		exited = true;
		queue.add(EXIT);
	}

	protected void req(String hostId, IMsgType msgType, Object data) {
		// The instance id goes out as the transaction id, so the answer is routed back to this
		// handler.
		daemonContext.getChannelMonitor().send(hostId, msgType, instanceId, data);
	}

	protected void ack(String hostId, IMsgType msgType, Object data) {
		daemonContext.getChannelMonitor().send(hostId, msgType, curTransactionId, data);
	}

	protected void rel(String hostId, IMsgType msgType, short transactionId, Object data) {
		daemonContext.getChannelMonitor().send(hostId, msgType, transactionId, data);
	}

	/**
	 * Makes the next ack answer a transaction other than the one of the message being handled.
	 */
	protected void setCurTransactionId(short transactionId) {
		this.curTransactionId = transactionId;
	}
}
