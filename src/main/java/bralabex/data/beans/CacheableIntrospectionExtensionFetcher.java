/*
 * Builds an IntrospectionExtension for a bean class from its annotation-derived
 * IntrospectionExtensionData, caching each result in the local reflect cache under the class name.
 */
package bralabex.data.beans;

import org.springframework.cache.annotation.Cacheable;

import bralabex.core.beans.IntrospectionExtension;
import bralabex.core.beans.IntrospectionExtensionFetcher;

/**
 * 对象内省补充信息实现类.
 */
public class CacheableIntrospectionExtensionFetcher implements IntrospectionExtensionFetcher {
    @Cacheable(cacheManager = "localCacheManager", value = "reflect", key = "'IntrospectionExtension@' + #p0.name")
    public IntrospectionExtension fetch(Class<?> beanClass) {
        IntrospectionExtension ext = null;
        IntrospectionExtensionData tmp = new IntrospectionExtensionData(beanClass);
        // When the class has no annotated read-write properties, no extension is built and null is
        // returned, so callers must handle null.
        if (!tmp.isEmpty()) {
            ext = new IntrospectionExtension(beanClass);
            ext.setExtData0(tmp);
        }
        return ext;
    }

}
