package bralabex.data.util;

import org.springframework.cache.Cache;
import org.springframework.cache.concurrent.ConcurrentMapCache;

/**
 * Cache utilities
 *
 */
public abstract class CacheUtils {

    public static final String CACHE_MGR = "cacheManager";
    public static final String LOCAL_CACHE_MGR = "localCacheManager";
    public static final String EHCACHE_MGR = "ehCacheManager";

    private CacheUtils() {

    }

    /**
     * <p>
     * create memory based cache instance, local application only.
     * </p>
     *
     * @return
     */
    public static Cache createLocalMemCache() {
        // The millisecond suffix gives caches created at different times distinct names, but two
        // caches created in the same millisecond share a name while still being separate
        // instances.
        return new ConcurrentMapCache("localCache#" + System.currentTimeMillis());
    }
}
