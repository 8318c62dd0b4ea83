/*
 * Holds this host's id and the master's id from Environment, the list of group members, and
 * outgoing TCP streams that are opened on first use and keyed by host id. ChannelMonitor.send gets
 * a stream through getChannel and calls closeChannel when writing fails, so the next send
 * reconnects. Every method that touches the maps or the list is synchronized on the instance.
 */
package com.jalvirel.network.channel;

import com.jalvirel.environment.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This host, the master, the members of the group, and one outgoing connection per host.
 */
public class ChannelHouse {
	private final String hostId = Environment.EXT_HOST_ADDR;
	private final String masterHostId = Environment.MASTER_HOST_ADDR;
	/**
	 * The master comes first, then this host unless it is the master, so a master starts with a
	 * one-element list.
	 */
	private ArrayList<String> hostIds = new ArrayList<String>();
	private final HashMap<String, Socket> sockets = new HashMap<String, Socket>();
	private final HashMap<String, DataOutputStream> channels = new HashMap<String, DataOutputStream>();

	public ChannelHouse() {
		hostIds.add(masterHostId);
		if (!isMaster()) {
			hostIds.add(hostId);
		}
	}

	public String getHostId() {
		return hostId;
	}

	public String getMasterHostId() {
		return masterHostId;
	}

	public boolean isMaster() {
		return hostId.equals(masterHostId);
	}

	public synchronized ArrayList<String> getAllHostIds() {
		// A copy, so callers can iterate it while other threads add hosts.
		return new ArrayList<String>(hostIds);
	}

	public synchronized void setAllHostIds(ArrayList<String> hostIds) {
		this.hostIds = new ArrayList<String>(hostIds);
	}

	public synchronized void addHostId(String hostId) {
		if (!hostIds.contains(hostId)) {
			hostIds.add(hostId);
		}
	}

	/**
	 * The connection to a host, opened on first use; it begins with this host's id.
	 */
	synchronized DataOutputStream getChannel(String dstHostId) throws IOException {
		DataOutputStream dos = channels.get(dstHostId);
		if (dos == null) {
			Socket socket = new Socket(dstHostId, Environment.PORT);
			socket.setTcpNoDelay(true);
			dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// The receiver reads this id first and uses it as the reply host for all later frames;
			// it stays in the buffer until the first frame is flushed.
			dos.writeUTF(hostId);
			sockets.put(dstHostId, socket);
			channels.put(dstHostId, dos);
		}
		return dos;
	}

	synchronized void closeChannel(String dstHostId) {
		channels.remove(dstHostId);
		Socket socket = sockets.remove(dstHostId);
		try {
			if (socket != null) socket.close();
		} catch (IOException ignore) {
		}
	}

	public synchronized void close() {
		// Iterates over a copy because closeChannel removes entries from sockets.
		for (String dstHostId : new ArrayList<String>(sockets.keySet())) {
			closeChannel(dstHostId);
		}
	}
}
