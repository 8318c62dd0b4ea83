package com.cappuccino.log;

/**
 * Stand-in for the cappuccino logging library, which no registry serves: prints the level and the
 * message to standard output.
 */
public class Log {
	public static void d(Object msg) {
		print("D", msg);
	}

	public static void i(Object msg) {
		print("I", msg);
	}

	public static void w(Object msg) {
		print("W", msg);
	}

	public static void e(Object msg) {
		print("E", msg);
	}

	public static void e() {
		print("E", "");
	}

	private static void print(String level, Object msg) {
		System.out.println(level + "/" + msg);
	}
}
