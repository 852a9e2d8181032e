/*
 * Looks up extra introspection data by class; CachedIntrospectionResultsProxy asks the context's
 * bean of this type.
 */
package bralabex.core.beans;

/**
 * Gives the extra introspection data of a class, or null when it has none.
 */
public interface IntrospectionExtensionFetcher {
	IntrospectionExtension fetch(Class<?> beanClass);
}
