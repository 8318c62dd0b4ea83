/*
 * Process-wide host settings held in static fields, with defaults until set replaces them.
 */
package com.jalvirel.environment;

import java.io.File;

/**
 * Settings of this host, set once at start. A host's id is its address; every host of the group
 * listens on the one port.
 */
public class Environment {
	public static final int DEFAULT_PORT = 17300;

	public static String EXT_HOST_ADDR = "127.0.0.1";
	/**
	 * Copied from the default address when the class loads; a later change to EXT_HOST_ADDR alone
	 * does not affect it.
	 */
	public static String MASTER_HOST_ADDR = EXT_HOST_ADDR;
	public static int PORT = DEFAULT_PORT;
	/**
	 * Folder of the user's files (LPath); the DFS store lies in its "dfs" folder.
	 */
	public static File ROOT_DIR = new File(System.getProperty("java.io.tmpdir"), "jalvirel");

	public static void set(String hostAddr, String masterAddr, int port, File rootDir) {
		// All four values are replaced together; ClientHelper calls this before it builds the
		// daemon.
		EXT_HOST_ADDR = hostAddr;
		MASTER_HOST_ADDR = masterAddr;
		PORT = port;
		ROOT_DIR = rootDir;
	}
}
