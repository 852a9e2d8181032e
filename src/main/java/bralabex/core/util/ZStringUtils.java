/*
 * String helpers: emptiness tests that also take arrays, collections and maps; splitting on
 * delimiter characters with trimming and an optional part limit; true/false word tests; id
 * creation; and a few wrappers over Spring's StringUtils, MD5 and Base64.
 */
package bralabex.core.util;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

public abstract class ZStringUtils {
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	/** null, an empty text and an empty array, collection or map count as empty. */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		// Whitespace counts as text here, so "  " is not empty; use hasText to treat it as blank.
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		return false;
	}

	public static boolean notEmpty(Object value) {
		return !isEmpty(value);
	}

	public static boolean hasText(String s) {
		return StringUtils.hasText(s);
	}

	public static StringBuilder sb() {
		return new StringBuilder();
	}

	public static StringBuilder sb(int capacity) {
		return new StringBuilder(capacity);
	}

	/** Splits by comma. */
	public static String[] split(String s) {
		return split(s, ",");
	}

	/** Splits by any of the delimiter characters; parts are trimmed and empty parts dropped. */
	public static String[] split(String s, String delimiters) {
		return split(s, delimiters, -1);
	}

	/**
	 * Like {@link #split(String, String)}, giving at most limit parts (the last one holds the
	 * rest) when limit is positive; "x@op" with "@" and 2 gives [x, op].
	 */
	public static String[] split(String s, String delimiters, int limit) {
		if (s == null) {
			return EMPTY_STRING_ARRAY;
		}
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			// Checked before each character, so once limit - 1 parts are collected the rest goes
			// whole into the last part. For "x@op@z" with "@" and 2, "x" is taken at index 1, the
			// loop stops, and "op@z" is the last part. Dropped empty parts do not count toward the
			// limit.
			if (limit > 0 && parts.size() == limit - 1) {
				break;
			}
			// Each character of delimiters splits on its own, so ",;" splits on either a comma or
			// a semicolon.
			if (delimiters.indexOf(s.charAt(i)) >= 0) {
				addPart(parts, s.substring(start, i));
				start = i + 1;
			}
		}
		// Adds the text after the last delimiter: "a, ,b," gives [a, b], since blank parts are
		// dropped.
		addPart(parts, s.substring(start));
		return parts.toArray(EMPTY_STRING_ARRAY);
	}

	private static void addPart(List<String> parts, String part) {
		// Trimming happens before the emptiness test, so a part holding only spaces is dropped
		// too.
		part = part.trim();
		if (!part.isEmpty()) {
			parts.add(part);
		}
	}

	public static String replace(String s, String oldPattern, String newPattern) {
		return StringUtils.replace(s, oldPattern, newPattern);
	}

	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	/** A new unique id: 32 hexadecimal digits. */
	public static String createIdString() {
		// A random type-4 UUID with its four hyphens removed; the digits are lowercase.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static boolean isTrue(String s) {
		// Trimmed; letters are compared ignoring case. Anything else gives false, null included,
		// so isTrue and isFalse can both be false, e.g. for "maybe".
		return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()) || "yes".equalsIgnoreCase(s.trim()));
	}

	public static boolean isFalse(String s) {
		return s != null && ("false".equalsIgnoreCase(s.trim()) || "0".equals(s.trim()) || "no".equalsIgnoreCase(s.trim()));
	}

	public static boolean isChineseChar(char c) {
		// The char is tested as one code point, so a surrogate half gives false and ideographs
		// outside the Basic Multilingual Plane are not detected.
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	public static boolean endsWithIgnoreCase(String s, String suffix) {
		return StringUtils.endsWithIgnoreCase(s, suffix);
	}

	public static boolean containsIgnoreCase(String s, String part) {
		return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
	}

	public static String md5AsHex(String s) {
		return DigestUtils.md5DigestAsHex(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeBase64(String s) {
		// Trimmed first; the basic decoder rejects line breaks and URL-safe characters with
		// IllegalArgumentException, and the decoded bytes are read as UTF-8.
		return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}
}
