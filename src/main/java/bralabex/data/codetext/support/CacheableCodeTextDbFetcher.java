package bralabex.data.codetext.support;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;

import bralabex.data.codetext.CodeTextCacheManipulater;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;
import bralabex.data.codetext.CodeTextTableProxy;

/**
 * {@link CodeTextTable} fetcher that read table data and build {@link CodeTextTable}
 * with {@code @Cacheable}.
 * <p>
 * 在此实现中：
 * <ul>
 * <li>集中缓存 - 缓存 {@link CodeTextTable} 实例，若配置开启了集中缓存 否则使用本地缓存实现。</li>
 * <li>本地缓存 - 缓存 {@link CodeTextTable} 实例</li>
 * </ul>
 * </p>
 * <p>
 * 注意：带有动态参数的表不在 application context 初始化时从 DB 读取数据，所以集中或本地缓存
 * 均不会缓存数据。当需要使用缓存的时候，可采用方法 {@link CodeTextCacheManipulater#putToCentralCache(String, Object)}
 * 来放入及 {@link CodeTextCacheManipulater#getFromCentralCache(String)} 来获取缓存，需要把全部自定义参数映射为字符串放入缓存：
 * 参数：0|AD33|20171020;
 * 缓存Key：baseBillRisk|0|AD33|20171020
 * </p>
 */
public class CacheableCodeTextDbFetcher extends CodeTextDbFetcher implements CodeTextCacheManipulater {
	public static final String CACHE_MGR = "codetextCacheManager";
	
	public static final String CACHE_NAME = "codetext";
	
	/**
	 * SpEL condition that keeps CodeTextTableProxy results out of the codetext cache.
	 */
	protected static final String CACHE_UNLESS = "T(bralabex.data.codetext.CodeTextTableProxy).isInstance(#result)";
	
	//---------------------------- Members --------------------------------------
	
	protected CodeTextCacheManipulater cacheProxy; // cache proxy for local/central manipulating
	private Boolean centralCacheEnabled = null;
	
	@Override
	public boolean isCentralCacheEnabled() {
		// Central caching counts as enabled when the codetext cache manager bean is a different
		// instance from localCacheManager.
		if(centralCacheEnabled == null) {
			synchronized(CACHE_NAME) {
				if(centralCacheEnabled == null) {
					Object codetextCacheMgr = getContext().getBean(CACHE_MGR);
					Object localCacheMgr = getContext().getBean("localCacheManager");
					centralCacheEnabled = (localCacheMgr != codetextCacheMgr);
					
					if(centralCacheEnabled) {
						logger.warn("=== central cache[{}] is enabled for codetext", codetextCacheMgr.getClass().getName());
					} else {
						logger.warn("=== codetext tables are cached in local, managed by {}", localCacheMgr.getClass().getName());
					}
				}
			}
		}
		return centralCacheEnabled;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		isCentralCacheEnabled();
	}
	
	@Override
	// 此处不缓存代理对象的值
    @Cacheable(cacheManager = CACHE_MGR, cacheNames = CACHE_NAME, unless = CACHE_UNLESS)
	public CodeTextTable get(String tableName) {
		CodeTextTableDefinition definition = getDefinition(tableName); // 会根据表名自动创建一个
		
		CodeTextTable codeTextTable = null;
		
		if(isCentralCacheEnabled() && !definition.isCustomQuery()) {
			// Anything that is not already a proxy is wrapped in SimpleCodeTextTableProxy. By
			// CACHE_UNLESS, get's result is then never put into the codetext cache.
			// Taken from the context so calls go through Spring's proxy and the cache annotations
			// apply. A call on this would bypass them. Taken at first use: during this bean's own
			// initialization the context cannot hand it out yet.
			if(cacheProxy == null) {
				cacheProxy = getContext().getBean(CodeTextCacheManipulater.class);
			}
			codeTextTable = cacheProxy.getFromLocalCache(definition);
			
			if(!(codeTextTable instanceof CodeTextTableProxy)) {
				codeTextTable = new SimpleCodeTextTableProxy(codeTextTable);
			}
		} else {
			// 未开启集中缓存或为自定义查询时，直接从DB加载数据
			codeTextTable = super.doGet(definition);
		}
		return codeTextTable;
	}
	
	@Override
    @Cacheable(cacheManager = CACHE_MGR, cacheNames = CACHE_NAME, unless = CACHE_UNLESS)
	public Object get(String tableName, Object context) {
		throw new UnsupportedOperationException("to be implemented by subclass");
	}

	//---------------------------- CodeTextCacheManipulater --------------------------------------
	
	/**
	 * Put object to central cache using annotation {@code @CachePut(cacheNames = "codetext")}
	 */
    @Override
    @CachePut(cacheManager = CACHE_MGR, cacheNames = CACHE_NAME, key = "#p0")
    public Object putToCentralCache(String key, Object value) {
        // The annotation stores value under key. The body only hands it back.
        return value;
    }

	/**
	 * The region of central cache
	 */
	@Override
	@Cacheable(cacheManager = CACHE_MGR, cacheNames = CACHE_NAME, unless = "#result == null")
	public Object getFromCentralCache(String key) {
		// Reached only on a cache miss. Returns null, and unless keeps null out of the cache.
		return null;
	}
	
	/**
	 * The region of local cache
	 */
	@Override
    @Cacheable(cacheManager = "localCacheManager", cacheNames = CACHE_NAME, key = "#p0.name")
	public CodeTextTable getFromLocalCache(CodeTextTableDefinition definition) {
		if(logger.isInfoEnabled()) {
			logger.info("attempt to load [" + definition.getName() + "] from local cache");
		}
		
		return doGet(definition);
	}

	@Override
	@CacheEvict(cacheManager = CACHE_MGR, value = CACHE_NAME, beforeInvocation = false, allEntries = false)
	public void evictFromCentralCache(String key) {
		
	}

	@Override
	@CachePut(cacheManager = "localCacheManager", cacheNames = CACHE_NAME, key = "#p0")
	public Object putToLocalCache(String key, Object value) {
		return value;
	}

	/**
	 * The region of local cache
	 */
	@Override
	@Cacheable(cacheManager = "localCacheManager", cacheNames = CACHE_NAME, key = "#p0", unless = "#result == null")
	public Object getFromLocalCache(String key) {
		return null;
	}

}
