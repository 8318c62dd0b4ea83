/*
 * Appends byte batches to a distributed feature database file. Each write call runs one DAppender
 * and blocks until it finishes, using the target path, replication factor and merge limit fixed at
 * construction.
 */
package com.jalvirel.demo.image_ir;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.operator.DAppender;

public class FeatureDbWriter {

	private DaemonContext daemonContext;
	private DPath dDbPath;
	private int replicationFactor;
	private long mergeLimitLength;

	public FeatureDbWriter(DaemonContext daemonContext, DPath dDbPath,
			int replicationFactor, long mergeLimitLength) {
		this.daemonContext = daemonContext;
		this.dDbPath = dDbPath;
		this.replicationFactor = replicationFactor;
		this.mergeLimitLength = mergeLimitLength;
	}

	public void write(byte[] data) {
		// A batch longer than mergeLimitLength is refused before any append starts. With a 512000
		// limit, a 5800-byte batch passes.
		if (data.length > mergeLimitLength) {
			throw new IllegalStateException("data length : " + data.length
					+ " / mergeLimitLength : " + mergeLimitLength);
		}

		long newSplitLength = data.length;
		DAppender da = daemonContext.createMsgHandler(DAppender.class);
		da.start(data, dDbPath, replicationFactor, mergeLimitLength,
				newSplitLength);
		da.waitForCompletion();
	}
}
