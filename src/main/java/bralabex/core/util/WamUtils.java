/*
 * Maps a possibly proxied class to its user class, optionally insisting that the class can be
 * instantiated.
 */
package bralabex.core.util;

import java.lang.reflect.Modifier;

public abstract class WamUtils {

	public static Class<?> findConcreteClass(Class<?> cls) {
		return findConcreteClass(cls, false);
	}

	/**
	 * The concrete entity class behind a possibly proxied type. When it is still abstract (or an
	 * interface), required throws and otherwise the type is returned as it is.
	 */
	public static Class<?> findConcreteClass(Class<?> cls, boolean required) {
		Class<?> original = ZReflectionUtils.findOriginalClass(cls);
		// For example, a Hibernate proxy class of Note gives Note; an interface throws when
		// required, and is returned as it is otherwise.
		if (required && (original.isInterface() || Modifier.isAbstract(original.getModifiers()))) {
			throw new IllegalArgumentException("no concrete class for " + cls.getName());
		}
		return original;
	}
}
