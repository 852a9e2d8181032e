/*
 * Keeps one introspection result per class for the life of the class loader, and reaches the
 * current context's IntrospectionExtensionFetcher through a context captured from
 * ZSpringApplicationListener. forClass builds the result at most once per class. getPropertyValue
 * resolves a name to its descriptor and invokes the getter through ZReflectionUtils. getExtension
 * returns null until a context has refreshed, so early callers get no extension rather than an
 * error.
 */
package bralabex.core.beans;

import java.beans.PropertyDescriptor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;

import bralabex.core.context.ContextRefreshEventListener;
import bralabex.core.context.ZSpringApplicationListener;
import bralabex.core.util.ZReflectionUtils;

/**
 * The cached JavaBeans introspection of a class, and the {@link IntrospectionExtension} that the
 * context's {@link IntrospectionExtensionFetcher} gives for it.
 */
public class CachedIntrospectionResultsProxy<T> {
	/**
	 * Filled only through computeIfAbsent and never cleared, so concurrent first calls for the
	 * same class still share one instance.
	 */
	private static final Map<Class<?>, CachedIntrospectionResultsProxy<?>> cache = new ConcurrentHashMap<>();
	private static volatile ApplicationContext context;

	static {
		// If a context has already refreshed when this class loads, addListener hands it over at
		// once, so the field is set either way.
		ZSpringApplicationListener.addListener(new ContextRefreshEventListener() {
			@Override
			public void postContextRefresh(ApplicationContext applicationContext) {
				context = applicationContext;
			}
		});
	}

	private final Class<T> beanClass;
	private final PropertyDescriptor[] propertyDescriptors;

	private CachedIntrospectionResultsProxy(Class<T> beanClass) {
		this.beanClass = beanClass;
		// Read once at construction; later changes to the class's introspection are not picked up
		// by a cached instance.
		this.propertyDescriptors = BeanUtils.getPropertyDescriptors(beanClass);
	}

	@SuppressWarnings("unchecked")
	public static <T> CachedIntrospectionResultsProxy<T> forClass(Class<T> beanClass) {
		// The unchecked cast holds because each entry is created with its own key as its bean
		// class.
		return (CachedIntrospectionResultsProxy<T>) cache.computeIfAbsent(beanClass, CachedIntrospectionResultsProxy::new);
	}

	/** The extension of the class, or null when it has none or no fetcher is known yet. */
	public static IntrospectionExtension getExtension(Class<?> beanClass) {
		// Copied once into a local so that the null check and the lookup see the same context.
		ApplicationContext ctx = context;
		if (ctx == null) {
			return null;
		}
		// With no fetcher bean, the supplied fallback fetcher answers null for every class.
		// findOriginalClass maps a CGLIB or Hibernate proxy class to the user's class, so the
		// fetcher is always asked about the user's class.
		return ctx.getBeanProvider(IntrospectionExtensionFetcher.class).getIfAvailable(() -> c -> null)
				.fetch(ZReflectionUtils.findOriginalClass(beanClass));
	}

	public Class<T> getBeanClass() {
		return beanClass;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		return propertyDescriptors;
	}

	/** The named property; when there is none, an exception if required, else null. */
	public PropertyDescriptor getPropertyDescriptor(String name, boolean required) {
		// A linear scan by exact, case-sensitive name.
		for (PropertyDescriptor pd : propertyDescriptors) {
			if (pd.getName().equals(name)) {
				return pd;
			}
		}
		if (required) {
			throw new IllegalArgumentException("no property [" + name + "] in " + beanClass.getName());
		}
		return null;
	}

	public Object getPropertyValue(Object bean, String name) {
		// required is true, so an unknown name raises IllegalArgumentException before any getter
		// is invoked.
		return ZReflectionUtils.getPropertyValue(bean, getPropertyDescriptor(name, true));
	}
}
