/*
 * Creates objects by reflection, picking a declared constructor, private ones included, whose
 * parameters accept the given arguments.
 */
package com.jalvirel.util;

import java.lang.reflect.Constructor;

public class ReflectionUtil {

	public static Object newInstance(Class<?> cls) {
		return newInstance(cls, new Object[0]);
	}

	/**
	 * Calls the constructor whose parameters take args, boxed types standing for primitives.
	 */
	public static Object newInstance(Class<?> cls, Object[] args) {
		// The first matching constructor in getDeclaredConstructors order is used, and that order
		// is not specified, so when two constructors accept the same args either may be chosen.
		for (Constructor<?> constructor : cls.getDeclaredConstructors()) {
			Class<?>[] paramTypes = constructor.getParameterTypes();
			if (paramTypes.length != args.length) {
				continue;
			}
			boolean matches = true;
			for (int i = 0; i < args.length && matches; i++) {
				// A null matches any reference parameter; otherwise only exact boxing counts, so
				// an Integer matches int but not long.
				matches = args[i] == null ? !paramTypes[i].isPrimitive() : box(paramTypes[i]).isInstance(args[i]);
			}
			if (matches) {
				try {
					constructor.setAccessible(true);
					return constructor.newInstance(args);
				} catch (ReflectiveOperationException e) {
					// An exception thrown inside the constructor arrives here wrapped in
					// InvocationTargetException.
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException("맞는 생성자가 없음 : " + cls.getName());
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) return type;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == float.class) return Float.class;
		if (type == double.class) return Double.class;
		if (type == boolean.class) return Boolean.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		return Character.class;
	}
}
