/*
 * Lets the host report status text to the user.
 */
package com.jalvirel.base;

/**
 * What the user sees of a host: the Activity.
 */
public interface IInterface {
	void showStatus(String status);
}
