/*
 * Wraps request arguments in one Serializable object; each argument must itself be serializable to
 * be sent.
 */
package com.jalvirel.message.external.param;

import java.io.Serializable;

/**
 * Arguments of a request, read back by index.
 */
public class RpcParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object[] params;

	private RpcParams(Object[] params) {
		this.params = params;
	}

	public static RpcParams create(Object... params) {
		return new RpcParams(params);
	}

	public Object get(int index) {
		// An index past the last argument throws ArrayIndexOutOfBoundsException.
		return params[index];
	}
}
