/*
 * Hook that runs once, before a demo's host is started.
 */
package com.jalvirel.base;

/**
 * Prepares what a demo needs before the host starts, such as native libraries.
 */
public interface IDemoInitializer {
	void initialize(IInterface iface);
}
