/*
 * Handles daemon messages from other hosts. An activity status goes on to this host's registered
 * client. A join request reaching the master adds the sender and sends the full member list to
 * every member. A host-list message replaces the local list.
 */
package com.jalvirel.base;

import com.jalvirel.message.external.MasterMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The daemon's messages from other hosts (every host): statuses for this host's client, and the
 * group's members.
 */
public class DaemonExternalMsgHandler extends MasterMsgHandler {

	public DaemonExternalMsgHandler(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handleMessage(Msg msg) throws IOException, InterruptedException {
		if (msg.getType() == MsgType.DAEMON_REQ_NOTIFY_ALL_ACTIVITY) {
			// A null replyTo sends to the registered client, because no client request is waiting
			// for this status.
			daemonContext.getDaemon().sendMsgToClient(null, DaemonClientMsgType.NOTIFY_STATUS, msg.getDataObj());
		} else if (msg.getType() == MsgType.DAEMON_REQ_JOIN) {
			// master: the new host joins, and every member gets the new list
			ch.addHostId(msg.getReplyHostId());
			// The list is read after the sender is added, so every member, the new host included,
			// gets a list that already holds the newcomer.
			ArrayList<String> hostIds = ch.getAllHostIds();
			for (String hostId : hostIds) {
				rel(hostId, MsgType.DAEMON_REL_HOST_LIST, (short) 0, hostIds);
			}
		} else if (msg.getType() == MsgType.DAEMON_REL_HOST_LIST) {
			ch.setAllHostIds((ArrayList<String>) msg.getDataObj());
		} else {
			// Any other message type reaching this handler is treated as an error.
			throw new UnknownEnumTypeException(msg.getType());
		}
	}
}
