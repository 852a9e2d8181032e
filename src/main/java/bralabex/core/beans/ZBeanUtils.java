/*
 * Bean lookups in an application context, by name, type or both, that return null instead of
 * throwing when the bean is missing.
 */
package bralabex.core.beans;

import org.springframework.context.ApplicationContext;

public abstract class ZBeanUtils {

	/** The bean of that name and type, or null when there is none. */
	public static <T> T findBean(ApplicationContext context, String name, Class<T> type) {
		// The type is tested first, so a bean of that name but another type gives null rather than
		// BeanNotOfRequiredTypeException.
		return context.containsBean(name) && context.isTypeMatch(name, type) ? context.getBean(name, type) : null;
	}

	/** The single (or primary) bean of that type, or null when there is none. */
	public static <T> T findBean(ApplicationContext context, Class<T> type) {
		// Several candidates with no primary among them still throw
		// NoUniqueBeanDefinitionException.
		return context.getBeanProvider(type).getIfAvailable();
	}

	/** The bean of that name, or null when there is none. */
	@SuppressWarnings("unchecked")
	public static <T> T findBean(ApplicationContext context, String name) {
		return context.containsBean(name) ? (T) context.getBean(name) : null;
	}
}
