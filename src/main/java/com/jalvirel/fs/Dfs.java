/*
 * Blocking facade over the DFS operations: each call creates a new operation handler, starts it
 * with its arguments and waits for its result.
 */
package com.jalvirel.fs;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.operator.DAppender;
import com.jalvirel.fs.operator.DReader;
import com.jalvirel.fs.type.DSplits;

/**
 * The DFS as one host's code calls it; every call waits for its answer.
 */
public class Dfs {
	private final DaemonContext daemonContext;

	private Dfs(DaemonContext daemonContext) {
		this.daemonContext = daemonContext;
	}

	public static Dfs get(DaemonContext daemonContext) {
		// Returns a new wrapper on each call; it keeps no state besides the context.
		return new Dfs(daemonContext);
	}

	/**
	 * All splits in order, or null when the path does not exist.
	 */
	public byte[] read(DPath dPath) {
		DReader reader = daemonContext.createMsgHandler(DReader.class);
		// The flag chooses between the bytes of all splits (true) and the split list alone
		// (false).
		reader.start(dPath, true);
		// Blocks the calling thread until the reader completes.
		return (byte[]) reader.waitForCompletion();
	}

	/**
	 * The path's splits, or null when it does not exist.
	 */
	public DSplits find(DPath dPath) {
		DReader reader = daemonContext.createMsgHandler(DReader.class);
		reader.start(dPath, false);
		return (DSplits) reader.waitForCompletion();
	}

	/**
	 * One empty split on replicationFactor hosts, unless the path exists.
	 */
	public void touch(DPath dPath, int replicationFactor) {
		// appending nothing leaves an existing path as it is
		DAppender appender = daemonContext.createMsgHandler(DAppender.class);
		appender.start(new byte[0], dPath, replicationFactor, Long.MAX_VALUE, 0);
		// Blocks until the append completes.
		appender.waitForCompletion();
	}
}
