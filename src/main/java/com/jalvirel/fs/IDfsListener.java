package com.jalvirel.fs;

/**
 * What a DataNode is handed to tell of its store; nothing listens here yet, so it stays a type
 * only.
 */
public interface IDfsListener {
}
