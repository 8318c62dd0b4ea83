/*
 * Wraps a HashMap: a repeated key replaces its value, and get returns null for an absent key.
 */
package com.jalvirel.util;

import java.util.HashMap;

/**
 * Named values handed to a constructor; put returns this so calls chain.
 */
public class Params {
	private HashMap<String, Object> values = new HashMap<String, Object>();

	public Params put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public Object get(String key) {
		return values.get(key);
	}
}
