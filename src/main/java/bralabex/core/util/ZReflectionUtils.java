/*
 * Reflection helpers over Spring's BeanUtils, ClassUtils and ReflectionUtils. They resolve proxy
 * classes to user classes, read and write bean properties through their descriptors, invoke
 * methods with access forced, resolve a collection's element type, and scan the class path for a
 * package's classes. Property lookups share one contract: when required, a missing property throws
 * IllegalArgumentException; otherwise null is returned. getPropertyValue and setPropertyValue both
 * go through invokeMethod.
 */
package bralabex.core.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.proxy.HibernateProxy;
import org.springframework.beans.BeanUtils;
import org.springframework.core.ResolvableType;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public abstract class ZReflectionUtils {

	/** The user's class behind a CGLIB or Hibernate proxy class; other classes as they are. */
	public static Class<?> findOriginalClass(Class<?> cls) {
		if (cls == null) {
			return null;
		}
		// A Hibernate proxy class extends the entity, so its superclass is the entity.
		// getUserClass then strips a CGLIB subclass, the kind whose name contains "$$".
		if (HibernateProxy.class.isAssignableFrom(cls)) {
			cls = cls.getSuperclass();
		}
		return ClassUtils.getUserClass(cls);
	}

	public static <T> T getPropertyValue(Object bean, PropertyDescriptor pd) {
		// The descriptor must have a read method; for a write-only property the call fails.
		return invokeMethod(pd.getReadMethod(), bean);
	}

	public static void setPropertyValue(Object bean, PropertyDescriptor pd, Object value) {
		invokeMethod(pd.getWriteMethod(), bean, value);
	}

	public static Method getGetter(Class<?> cls, String propertyName) {
		return getGetter(cls, propertyName, true);
	}

	/** The getter of the property; when there is none, an exception if required, else null. */
	public static Method getGetter(Class<?> cls, String propertyName, boolean required) {
		// required false gives null both when the property is missing and when it has no getter.
		PropertyDescriptor pd = getPropertyDescriptor(cls, propertyName, false);
		Method getter = pd == null ? null : pd.getReadMethod();
		if (getter == null && required) {
			throw new IllegalArgumentException("no getter for [" + propertyName + "] in " + cls.getName());
		}
		return getter;
	}

	public static <T> T newInstance(Class<T> cls) {
		// Uses the no-argument constructor, made accessible; failures surface as
		// BeanInstantiationException.
		return BeanUtils.instantiateClass(cls);
	}

	public static Field findField(Class<?> cls, String name) {
		// Searches superclasses too, and gives null when no class declares the field.
		return ReflectionUtils.findField(cls, name);
	}

	@SuppressWarnings("unchecked")
	public static <T> T invokeMethod(Method method, Object target, Object... args) {
		// Forcing access lets private methods, and methods of non-public classes, be called.
		// Spring's invokeMethod rethrows failures as unchecked exceptions, so callers need no try
		// blocks.
		ReflectionUtils.makeAccessible(method);
		return (T) ReflectionUtils.invokeMethod(method, target, args);
	}

	public static PropertyDescriptor[] getPropertyDescriptors(Class<?> cls) {
		return BeanUtils.getPropertyDescriptors(cls);
	}

	/** The property's descriptor; when there is none, an exception if required, else null. */
	public static PropertyDescriptor getPropertyDescriptor(Class<?> cls, String name, boolean required) {
		// Spring caches the introspection behind this lookup, so repeated calls are cheap.
		PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(cls, name);
		if (pd == null && required) {
			throw new IllegalArgumentException("no property [" + name + "] in " + cls.getName());
		}
		return pd;
	}

	public static ClassLoader getDefaultClassLoader() {
		return ClassUtils.getDefaultClassLoader();
	}

	/** The element type of the collection returned by the method, e.g. Item for List&lt;Item&gt;. */
	public static Class<?> resolveReturnCollectionArgType(Method method) {
		// A raw collection, or a return type that is not a collection at all, gives null.
		return ResolvableType.forMethodReturnType(method).asCollection().resolveGeneric(0);
	}

	public static Class<?> resolveClassName(String className, ClassLoader classLoader) {
		// Throws IllegalArgumentException when the class cannot be found.
		return ClassUtils.resolveClassName(className, classLoader);
	}

	public static boolean isAssignable(Class<?> lhsType, Class<?> rhsType) {
		// Primitives and their wrappers count as assignable both ways, e.g. Integer to int.
		return ClassUtils.isAssignable(lhsType, rhsType);
	}

	/** The classes found on the class path under the package, given dotted or with slashes. */
	@SuppressWarnings("rawtypes")
	public static List<Class> getClassesUnderPackage(String pkg) {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
		List<Class> classes = new ArrayList<>();
		try {
			for (Resource resource : resolver.getResources("classpath*:" + pkg.replace('.', '/') + "/**/*.class")) {
				// The name comes from the class file's metadata, and only then is the class loaded
				// by name.
				String className = readerFactory.getMetadataReader(resource).getClassMetadata().getClassName();
				classes.add(ClassUtils.forName(className, getDefaultClassLoader()));
			}
		} catch (Exception e) {
			// Any failure aborts the whole scan; no partial list is returned.
			throw new IllegalStateException("failed to scan package " + pkg, e);
		}
		return classes;
	}
}
