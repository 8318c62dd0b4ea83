/*
 * A handler for one operation that ends itself when handling a message fails.
 */
package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;

/**
 * One operation: its caller starts it, it asks other hosts under its own id and ends with exit;
 * waitForCompletion then returns its result. A message whose handling throws ends it too.
 */
public abstract class InitMsgHandler extends MsgHandler {
	public InitMsgHandler(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}

	@Override
	protected void onError(Exception e) {
		// After the error is logged, exit stops the loop, so no later message is handled.
		super.onError(e);
		exit();
	}
}
