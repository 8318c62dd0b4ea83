/*
 * A serializable reply built only through the static factories: success sets succeeded and may
 * fill values or data, while failure leaves succeeded false and sets only msg.
 */
package com.jalvirel.message.external.param;

import java.io.Serializable;

/**
 * The answer to a request: success with values (or raw bytes in data), or failure with a message.
 */
public class RpcReturn implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean succeeded;
	public byte[] data;
	/**
	 * Starts as an empty array, so after a plain success() or a failure, get(0) throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Object[] values = new Object[0];
	private String msg;

	public static RpcReturn success() {
		RpcReturn rr = new RpcReturn();
		rr.succeeded = true;
		return rr;
	}

	public static RpcReturn success(Object... values) {
		RpcReturn rr = success();
		rr.values = values;
		return rr;
	}

	public static RpcReturn success(byte[] data) {
		RpcReturn rr = success();
		rr.data = data;
		return rr;
	}

	public static RpcReturn failure(String msg) {
		return new RpcReturn().setMsg(msg);
	}

	public Object get(int index) {
		return values[index];
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Returns this so that failure can create the reply and set its message in one expression.
	 */
	public RpcReturn setMsg(String msg) {
		this.msg = msg;
		return this;
	}
}
