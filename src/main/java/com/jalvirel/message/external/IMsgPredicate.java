package com.jalvirel.message.external;

/**
 * What a message asks for.
 */
public interface IMsgPredicate {
}
