package com.jalvirel;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.IDaemon;
import com.jalvirel.base.ImageDbDaemonContext;
import com.jalvirel.base.ImageDbDaemonExternalMsgHandler;
import com.jalvirel.environment.Environment;
import com.jalvirel.fs.ImageDbDataNode;
import com.jalvirel.fs.ImageDbNameNode;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.ImageDbMsgRouter;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * A group of one host on 127.0.0.1 (master, data node and worker), its root in a temporary
 * folder, on a free port.
 */
public class OneHostGroup extends ExternalResource {
	private final TemporaryFolder root = new TemporaryFolder();
	public DaemonContext context;
	public IDaemon daemon;

	@Override
	protected void before() throws Throwable {
		root.create();
		start();
	}

	@Override
	protected void after() {
		context.shutdown();
		root.delete();
	}

	public static int freePort() throws IOException {
		// Port 0 asks the system for an unused port, which is released again when the socket
		// closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public File root() {
		return root.getRoot();
	}

	public DaemonContext start() throws IOException {
		// Host and master addresses are equal, so ChannelHouse treats this host as the master.
		Environment.set("127.0.0.1", "127.0.0.1", freePort(), root.getRoot());
		context = new ImageDbDaemonContext(daemon, ImageDbMsgRouter.class, ChannelMonitor.class, ChannelHouse.class,
				ImageDbNameNode.class, ImageDbDataNode.class, ImageDbDaemonExternalMsgHandler.class, NetworkMode.WIFI);
		context.start();
		return context;
	}

	/**
	 * Waits until no operation (a job, a DFS write...) runs on the host any more.
	 */
	public void awaitIdle() throws InterruptedException {
		// Polls every 20 ms for at most 120000 ms, that is two minutes.
		long deadline = System.currentTimeMillis() + 120000;
		while (busy()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("the host is still busy");
			Thread.sleep(20);
		}
	}

	private boolean busy() {
		// Covers every positive short id: after 32767 the increment wraps to -32768 and the loop
		// ends.
		for (short id = 1; id > 0; id++) {
			if (context.getInitMsgHandler(InitMsgHandler.class, id) != null) return true;
		}
		return false;
	}

	/**
	 * The host stops and starts again on the same root.
	 */
	public DaemonContext restart() throws IOException {
		context.shutdown();
		// Each start takes a new free port but keeps the root, so stored data is reused.
		return start();
	}
}
