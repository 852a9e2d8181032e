/*
 * Builds the property info for a root class and dotted path. It picks OneToManyInfo when the leaf
 * is a collection, ManyToOneInfo when it is a UuidEntity, and SimplePropertyInfo otherwise. The
 * chosen class is then instantiated reflectively through its RefPath constructor.
 */
package bralabex.data.domain.support;

import java.lang.reflect.Constructor;

import org.springframework.cache.annotation.Cacheable;

/**
 * A cacheable Property Info Fetcher
 * 
 */
public class CacheablePropertyInfoFetcher {
	@SuppressWarnings("unchecked")
	@Cacheable(cacheManager = "localCacheManager", value = "reflect", key = "'PropertyInfo@' + #p0.name + '@' + #p1")
	public <T extends AbstractPropertyInfo> T get(Class<?> rootEntityClass, String propertyPath) {
		AbstractPropertyInfo.RefPath path = new AbstractPropertyInfo.RefPath(rootEntityClass, propertyPath);
		AbstractPropertyInfo info = null;
		Class<?> concreteClass = null;
		// The collection check comes first, so a collection-typed leaf is never treated as
		// many-to-one.
		if (path.isLeafOneToMany()) {
			concreteClass = OneToManyInfo.class;
		} else if (path.isLeafManyToOne()) {
			concreteClass = ManyToOneInfo.class;
		} else {
			concreteClass = SimplePropertyInfo.class;
		}
		Constructor<?> ctor = null;
		try {
			ctor = concreteClass.getConstructor(new Class<?>[] { AbstractPropertyInfo.RefPath.class });
		} catch (Exception cause) {
			throw new IllegalArgumentException("can not find proper constructor of : " + concreteClass);
		}
		try {
			info = (AbstractPropertyInfo) ctor.newInstance(path);
			return (T) info;
		} catch (Exception cause) {
			throw new IllegalArgumentException("can not resolve : " + path.toString(), cause);
		}
	}
}
