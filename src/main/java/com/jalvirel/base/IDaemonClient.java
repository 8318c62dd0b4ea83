/*
 * Contract for the request-and-answer path between a client and its daemon.
 */
package com.jalvirel.base;

import com.jalvirel.message.internal.IInternalMsgType;

/**
 * The client side of a host: it asks its daemon and gets each answer through a listener.
 */
public interface IDaemonClient {
	interface ResultListener {
		void onResult(Object result);
	}

	/**
	 * The listener waits under msgType until returnResultFor hands it the answer; answers of one
	 * type go out in request order.
	 */
	void sendMsgToDaemon(IInternalMsgType msgType, ResultListener resultListener, Object[] args);

	/**
	 * Hands the answer to the oldest listener still waiting for a request of reqType.
	 */
	void returnResultFor(IInternalMsgType reqType, Object result);
}
