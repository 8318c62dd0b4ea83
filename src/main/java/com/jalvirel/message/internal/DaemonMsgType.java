package com.jalvirel.message.internal;

/**
 * The framework's requests from the client to the daemon.
 */
public enum DaemonMsgType implements IInternalMsgType {
	/**
	 * Args: the JobRunner's class name, its constructor values as strings.
	 */
	REQ_RUN_JOB;
}
