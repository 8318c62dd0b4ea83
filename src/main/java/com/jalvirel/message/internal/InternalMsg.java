/*
 * An immutable message type with positional arguments; get(i) reads argument i and throws when i
 * is past the end.
 */
package com.jalvirel.message.internal;

/**
 * A message between the client and the daemon of one host, carried in an android.os.Message.
 */
public class InternalMsg {
	public final IInternalMsgType type;
	private final Object[] args;

	public InternalMsg(IInternalMsgType type, Object... args) {
		this.type = type;
		this.args = args;
	}

	public Object get(int index) {
		return args[index];
	}
}
