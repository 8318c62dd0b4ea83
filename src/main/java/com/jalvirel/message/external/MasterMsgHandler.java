/*
 * Adds nothing to MsgHandler; MsgRouter finds it by class through the daemon context.
 */
package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;

/**
 * A handler that lives as long as its host and is found by its class; it starts when created.
 */
public abstract class MasterMsgHandler extends MsgHandler {
	public MasterMsgHandler(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}
}
