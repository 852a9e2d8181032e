/*
 * Converts numbers and numeric strings to a requested number class through Spring's NumberUtils.
 * Primitive targets are first mapped to their wrappers, and null maps to zero or null as the
 * caller asks. parseLong and parseDouble fix the target class and unbox the result.
 */
package bralabex.core.util;

import org.springframework.util.ClassUtils;
import org.springframework.util.NumberUtils;

public abstract class ZNumberUtils {

	/**
	 * Converts a Number or a String to the target number class, which may be primitive (e.g.
	 * Long.TYPE). A null value gives zero when nullAsZero, else null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parseNumber(Object value, Class<T> targetClass, boolean nullAsZero) {
		// NumberUtils works on wrapper classes, so long.class becomes Long.class here.
		Class<? extends Number> target = (Class<? extends Number>) ClassUtils.resolvePrimitiveIfNecessary(targetClass);
		if (value == null) {
			return nullAsZero ? (T) NumberUtils.convertNumberToTargetClass(0, target) : null;
		}
		if (value instanceof Number) {
			// NumberUtils throws IllegalArgumentException when the value does not fit the target,
			// e.g. 300 converted to Byte.
			return (T) NumberUtils.convertNumberToTargetClass((Number) value, target);
		}
		// The text is trimmed first, so " 42 " gives 42; for integer targets NumberUtils also
		// decodes hex such as "0x1F".
		return (T) NumberUtils.parseNumber(value.toString().trim(), target);
	}

	public static long parseLong(Object value, boolean nullAsZero) {
		return parseNumber(value, Long.class, nullAsZero);
	}

	public static double parseDouble(Object value, boolean nullAsZero) {
		return parseNumber(value, Double.class, nullAsZero);
	}
}
