package com.mivorio.dev137436.app215378;

/**
 * Null-safe comparison of two values.
 */
public final class CompareUtils {
	private CompareUtils() {
	}

	/**
	 * True when both are null or a.equals(b).
	 */
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
