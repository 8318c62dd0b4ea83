package com.jalvirel.message.internal;

/**
 * A message type between the client and the daemon of one host.
 */
public interface IInternalMsgType {
}
