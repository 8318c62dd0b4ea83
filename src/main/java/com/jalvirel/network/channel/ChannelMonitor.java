/*
 * Runs the receiving side of the host-to-host channels and also sends on them. start binds a
 * server socket and starts an acceptor thread, which starts one reader thread per incoming
 * connection. Each reader first reads the sender's id, written by ChannelHouse.getChannel, builds
 * a MsgRouter for that sender, then dispatches frames until the stream ends. send serializes the
 * payload and writes a frame, in the same field order, to the ChannelHouse stream of the
 * destination. close stops accepting and closes the incoming sockets, which ends the readers,
 * while the outgoing streams stay with ChannelHouse.
 */
package com.jalvirel.network.channel;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.DaemonExternalMsgHandler;
import com.jalvirel.environment.Environment;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.message.external.IMsgType;
import com.jalvirel.message.external.MsgRouter;
import com.jalvirel.message.external.MsgTypeUtil;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.ReflectionUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Listens on this host's address and port, reads the frames each host sends and hands them to a
 * router made for that host. A frame: type name, transaction id, length, serialized payload.
 */
public class ChannelMonitor {
	private final DaemonContext daemonContext;
	private final Class<? extends MsgRouter> clsMsgRouter;
	private final Class<? extends NameNode> clsNameNode;
	private final Class<? extends DataNode> clsDataNode;
	private final Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler;

	private ServerSocket serverSocket;
	private final ArrayList<Socket> incomingSockets = new ArrayList<Socket>();

	public ChannelMonitor(DaemonContext daemonContext, Class<? extends MsgRouter> clsMsgRouter,
			Class<? extends NameNode> clsNameNode, Class<? extends DataNode> clsDataNode,
			Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler) {
		this.daemonContext = daemonContext;
		this.clsMsgRouter = clsMsgRouter;
		this.clsNameNode = clsNameNode;
		this.clsDataNode = clsDataNode;
		this.clsDaemonExternalMsgHandler = clsDaemonExternalMsgHandler;
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket();
		// Must be set before bind to take effect; it lets a restarted host bind the same port
		// while old connections linger.
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName(Environment.EXT_HOST_ADDR), Environment.PORT));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				// Once close shuts the server socket, accept throws, and this check then ends the
				// loop.
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						synchronized (incomingSockets) {
							incomingSockets.add(socket);
						}
						Thread reader = new Thread(new Runnable() {
							@Override
							public void run() {
								read(socket);
							}
						}, "ChannelReader");
						// Daemon threads, so open connections never keep the JVM running.
						reader.setDaemon(true);
						reader.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "ChannelMonitor");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void read(Socket socket) {
		try {
			DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			String replyHostId = dis.readUTF();
			// Every MsgRouter subclass needs a constructor that ReflectionUtil can match against
			// these five values in this order.
			MsgRouter router = (MsgRouter) ReflectionUtil.newInstance(clsMsgRouter, new Object[] {
					daemonContext, replyHostId, clsNameNode, clsDataNode, clsDaemonExternalMsgHandler });
			while (true) {
				IMsgType msgType = MsgTypeUtil.decode(dis.readUTF());
				short transactionId = dis.readShort();
				// The whole payload is read before handling, so a failing handler leaves the
				// stream at the next frame boundary.
				byte[] data = new byte[dis.readInt()];
				dis.readFully(data);
				try {
					router.handle(msgType.getMsgDstType(), msgType, transactionId, data);
				} catch (RuntimeException e) {
					Log.e("메시지 전달 실패 : " + msgType + " / " + e);
				}
			}
		} catch (EOFException e) {
			// the host closed its connection
		} catch (IOException e) {
			// After close, reads fail on the sockets it closed, so those failures are not logged.
			if (!serverSocket.isClosed()) Log.w("채널 읽기 실패 : " + e);
		}
	}

	public void send(String hostId, IMsgType msgType, short transactionId, Object data) {
		byte[] payload = ByteUtil.serialize(data);
		ChannelHouse ch = daemonContext.getChannelHouse();
		// A connection that broke since its last use is opened once more.
		for (int trial = 0; ; trial++) {
			try {
				DataOutputStream dos = ch.getChannel(hostId);
				// Locking the stream stops frames from concurrent senders to one host from
				// interleaving.
				synchronized (dos) {
					dos.writeUTF(MsgTypeUtil.encode(msgType));
					dos.writeShort(transactionId);
					dos.writeInt(payload.length);
					dos.write(payload);
					dos.flush();
				}
				return;
			} catch (IOException e) {
				ch.closeChannel(hostId);
				// On the second failure the stream is still dropped, and the error is then thrown
				// as a RuntimeException naming the host and the type.
				if (trial == 1) throw new RuntimeException(hostId + " 로 전송 실패 : " + msgType, e);
			}
		}
	}

	public void close() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException ignore) {
		}
		synchronized (incomingSockets) {
			for (Socket socket : incomingSockets) {
				try {
					socket.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
}
