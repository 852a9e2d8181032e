/*
 * Holds one untyped extra value for a bean class; getExtData0 casts it on read, so a wrong type
 * throws ClassCastException and an unset value yields null.
 */
package bralabex.core.beans;

/**
 * Extra introspection data of a bean class, beside what the JavaBeans introspection gives.
 */
public class IntrospectionExtension {
	private final Class<?> beanClass;
	private Object extData0;

	public IntrospectionExtension(Class<?> beanClass) {
		this.beanClass = beanClass;
	}

	public void setExtData0(Object extData0) {
		this.extData0 = extData0;
	}

	public <T> T getExtData0(Class<T> type) {
		return type.cast(extData0);
	}
}
