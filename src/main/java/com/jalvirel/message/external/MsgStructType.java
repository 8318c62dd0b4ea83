/*
 * Every MsgType constant gets TYPE1, set in its constructor.
 */
package com.jalvirel.message.external;

public enum MsgStructType {
	TYPE1
}
