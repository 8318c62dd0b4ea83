package com.jalvirel.message.external;

/**
 * The handler of a host that a message goes to.
 */
public interface IMsgDstType {
}
