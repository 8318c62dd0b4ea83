/*
 * Unchecked, with the unexpected type's string form in its message.
 */
package com.jalvirel.util;

public class UnknownEnumTypeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnknownEnumTypeException(Object type) {
		super("알 수 없는 타입 : " + type);
	}
}
