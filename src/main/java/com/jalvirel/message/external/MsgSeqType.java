/*
 * MsgHandler sends these with req, ack and rel respectively.
 */
package com.jalvirel.message.external;

/**
 * REQ asks, ACK answers with the asker's transaction id, REL carries a transaction id it is given.
 */
public enum MsgSeqType {
	REQ, ACK, REL
}
