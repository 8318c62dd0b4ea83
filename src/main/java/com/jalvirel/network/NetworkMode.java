/*
 * WIFI is the only constant, the mode OneHostGroup passes.
 */
package com.jalvirel.network;

/**
 * How the hosts reach each other. WIFI: hosts on one IP network, addresses from the settings.
 */
public enum NetworkMode {
	WIFI
}
