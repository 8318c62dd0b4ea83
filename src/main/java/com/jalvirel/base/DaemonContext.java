/*
 * Holds one host's daemon state and wires it together. The constructor builds the ChannelHouse and
 * the ChannelMonitor by reflection, then builds the long-lived handlers through MsgHandlerManager.
 * start opens the channels and asks the master to let this host join, and shutdown closes the
 * channels and ends every handler. All handlers live in one map keyed by instance id, and that id
 * is also the transaction id under which getInitMsgHandler finds a running operation. The conf map
 * holds shared settings, and the first value set for a key wins.
 */
package com.jalvirel.base;

import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.IDfsListener;
import com.jalvirel.fs.NameNode;
import com.jalvirel.mapreduce.TaskTracker;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.MsgHandler;
import com.jalvirel.message.external.MsgRouter;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;
import com.jalvirel.util.ReflectionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One host's daemon: its handlers, NameNode (master), DataNode, TaskTracker, channels and settings.
 */
public class DaemonContext {

	/**
	 * Makes the handlers of this host, each under its own instance id, and finds them again.
	 */
	public class MsgHandlerManager {
		/**
		 * Shared by every thread that creates, finds or removes handlers; being a
		 * ConcurrentHashMap, lookups do not need the lock that createMsgHandler holds.
		 */
		private final ConcurrentHashMap<Short, MsgHandler> msgHandlers = new ConcurrentHashMap<Short, MsgHandler>();
		/**
		 * Ids start at 1 and rise by one per handler; as a short, the counter wraps to negative
		 * values after 32767.
		 */
		private short nextInstanceId = 1;

		/**
		 * The handler is built with (threadName, context, instanceId, extraArgs...). One that is no
		 * InitMsgHandler starts at once; an InitMsgHandler starts when its caller starts it.
		 */
		public synchronized <T extends MsgHandler> T createMsgHandler(Class<T> cls, Object... extraArgs) {
			short instanceId = nextInstanceId++;
			// Example: with two extraArgs the array has five slots, holding the thread name, this
			// context and the id first and then the two extras, in the order the handler
			// constructors such as DataNode(String, DaemonContext, short, IDfsListener) expect.
			Object[] args = new Object[3 + extraArgs.length];
			args[0] = cls.getSimpleName() + "_" + instanceId;
			args[1] = DaemonContext.this;
			args[2] = instanceId;
			System.arraycopy(extraArgs, 0, args, 3, extraArgs.length);
			T msgHandler = cls.cast(ReflectionUtil.newInstance(cls, args));
			// The handler is registered before it starts, so lookups by id already find it once it
			// runs.
			msgHandlers.put(instanceId, msgHandler);
			if (!(msgHandler instanceof InitMsgHandler)) {
				msgHandler.start();
			}
			return msgHandler;
		}
	}

	protected final MsgHandlerManager mhManager = new MsgHandlerManager();

	private final IDaemon daemon;
	private final ChannelHouse channelHouse;
	private final ChannelMonitor channelMonitor;
	private final ConcurrentHashMap<String, Object> conf = new ConcurrentHashMap<String, Object>();

	public DaemonContext(IDaemon daemon, Class<? extends MsgRouter> clsMsgRouter, Class<? extends ChannelMonitor> clsChannelMonitor, Class<? extends ChannelHouse> clsChannelHouse, Class<? extends NameNode> clsNameNode, Class<? extends DataNode> clsDataNode, Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler, NetworkMode networkMode) {
		this.daemon = daemon;
		this.channelHouse = (ChannelHouse) ReflectionUtil.newInstance(clsChannelHouse);
		this.channelMonitor = (ChannelMonitor) ReflectionUtil.newInstance(clsChannelMonitor, new Object[] {
				this, clsMsgRouter, clsNameNode, clsDataNode, clsDaemonExternalMsgHandler });

		// isMaster is read from the ChannelHouse, so the house must be built first; only the
		// master gets a NameNode.
		if (channelHouse.isMaster()) {
			mhManager.createMsgHandler(clsNameNode);
		}
		// The cast makes the null a single IDfsListener argument; a bare null would be taken as
		// the whole extraArgs array, and extraArgs.length would then throw NullPointerException.
		mhManager.createMsgHandler(clsDataNode, (IDfsListener) null);
		mhManager.createMsgHandler(clsDaemonExternalMsgHandler);
		mhManager.createMsgHandler(TaskTracker.class);
	}

	/**
	 * Opens this host to the others; a host other than the master joins the master's group.
	 */
	public void start() throws IOException {
		channelMonitor.start();
		if (!channelHouse.isMaster()) {
			// Only a non-master host sends this; the message carries this host's id so the master
			// can add it and send out the new list.
			channelMonitor.send(channelHouse.getMasterHostId(), MsgType.DAEMON_REQ_JOIN, (short) 0, channelHouse.getHostId());
		}
	}

	/**
	 * Closes the channels and ends every handler of this host.
	 */
	public void shutdown() {
		channelMonitor.close();
		channelHouse.close();
		// Ends the handlers in a snapshot, so handlers added or removed meanwhile do not change
		// which ones are ended.
		for (MsgHandler msgHandler : new ArrayList<MsgHandler>(mhManager.msgHandlers.values())) {
			msgHandler.exit();
		}
	}

	public <T extends MsgHandler> T createMsgHandler(Class<T> cls, Object... extraArgs) {
		return mhManager.createMsgHandler(cls, extraArgs);
	}

	public void removeMsgHandler(MsgHandler msgHandler) {
		// The two-argument remove drops the entry only while the id still maps to this same
		// handler, so a stale handler cannot unregister another one under that id.
		mhManager.msgHandlers.remove(msgHandler.getInstanceId(), msgHandler);
	}

	/**
	 * The long-lived handler of this class (a NameNode, a DataNode, a master handler), or null.
	 */
	public MsgHandler getMasterMsgHandler(Class<? extends MsgHandler> cls) {
		// If several handlers match, the first in the map's iteration order wins, and
		// ConcurrentHashMap does not fix that order.
		for (MsgHandler msgHandler : mhManager.msgHandlers.values()) {
			if (cls.isInstance(msgHandler) && !(msgHandler instanceof InitMsgHandler)) {
				return msgHandler;
			}
		}
		return null;
	}

	/**
	 * The running operation of this class whose instance id is the transaction id, or null.
	 */
	public MsgHandler getInitMsgHandler(Class<? extends MsgHandler> cls, short transactionId) {
		// A missing id gives null, and isInstance(null) is false, so an unknown id and a handler
		// of another class both return null.
		MsgHandler msgHandler = mhManager.msgHandlers.get(transactionId);
		return cls.isInstance(msgHandler) ? msgHandler : null;
	}

	/**
	 * Returns null when the key was never set.
	 */
	public Object get(String key) {
		return conf.get(key);
	}

	public void setDefaultValue(String key, Object value) {
		// The first value set for a key stays and later defaults are ignored; ConcurrentHashMap
		// throws NullPointerException on a null key or value.
		conf.putIfAbsent(key, value);
	}

	public IDaemon getDaemon() {
		return daemon;
	}

	public ChannelHouse getChannelHouse() {
		return channelHouse;
	}

	public ChannelMonitor getChannelMonitor() {
		return channelMonitor;
	}
}
