/*
 * Message types the daemon sends its client, dispatched by DaemonClientAndroidMsgHandler.
 */
package com.jalvirel.message.internal;

/**
 * The framework's messages from the daemon to the client.
 */
public enum DaemonClientMsgType implements IInternalMsgType {
	NOTIFY_STATUS,
	ACK_RUN_JOB;
}
