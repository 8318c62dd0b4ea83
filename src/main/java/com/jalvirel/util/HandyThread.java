/*
 * Wraps a Thread around onRunning, counts a latch down when onRunning ends normally or with an
 * exception, and lets waitForCompletion block on that latch. The result field is volatile, so a
 * value set inside onRunning is seen by the waiter.
 */
package com.jalvirel.util;

import com.cappuccino.log.Log;

import java.util.concurrent.CountDownLatch;

/**
 * A named thread that runs onRunning once; waitForCompletion blocks until it has ended and returns
 * the result set with setCompletionResult.
 */
public abstract class HandyThread {
	private final Thread thread;
	private final CountDownLatch completion = new CountDownLatch(1);
	private volatile Object completionResult;

	public HandyThread(String threadName) {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					onRunning();
				} catch (Exception e) {
					Log.e(Thread.currentThread().getName() + " : " + e);
					e.printStackTrace();
				} finally {
					// In finally, so a failing onRunning still releases waiters, who then get any
					// result set before the failure, else null.
					completion.countDown();
				}
			}
		}, threadName);
	}

	protected abstract void onRunning() throws Exception;

	public void start() {
		thread.start();
	}

	protected void setCompletionResult(Object completionResult) {
		this.completionResult = completionResult;
	}

	public Object waitForCompletion() {
		try {
			completion.await();
		} catch (InterruptedException e) {
			// An interrupted wait keeps the interrupt flag and returns at once, possibly before
			// the thread has ended.
			Thread.currentThread().interrupt();
		}
		return completionResult;
	}

	protected Thread getThread() {
		return thread;
	}
}
