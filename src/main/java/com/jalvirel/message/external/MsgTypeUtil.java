/*
 * Maps wire names, made of the enum's class name, '#' and the constant's name, to message types;
 * enums register themselves when their class loads.
 */
package com.jalvirel.message.external;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Names message types on the wire by their enum class and constant.
 */
public class MsgTypeUtil {
	private static final ConcurrentHashMap<String, IMsgType> types = new ConcurrentHashMap<String, IMsgType>();

	public static void register(IMsgType[] msgTypes) {
		for (IMsgType msgType : msgTypes) {
			types.put(encode(msgType), msgType);
		}
	}

	public static String encode(IMsgType msgType) {
		// For example, MsgType.DAEMON_REQ_JOIN encodes as
		// com.jalvirel.message.external.MsgType#DAEMON_REQ_JOIN.
		return ((Enum<?>) msgType).getDeclaringClass().getName() + "#" + ((Enum<?>) msgType).name();
	}

	/**
	 * Loads the type's enum first when no message of it was seen yet; its static block registers
	 * it.
	 */
	public static IMsgType decode(String name) {
		IMsgType msgType = types.get(name);
		if (msgType == null) {
			try {
				Class.forName(name.substring(0, name.indexOf('#')), true, MsgTypeUtil.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(name, e);
			}
			msgType = types.get(name);
		}
		// Returns null when the class loads but registers no such constant; an unknown name
		// without '#' makes substring throw.
		return msgType;
	}
}
