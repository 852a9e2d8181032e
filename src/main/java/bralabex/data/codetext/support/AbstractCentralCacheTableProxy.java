/*
 * Keeps code-text tables in a central cache and answers lookups from it, holding no rows locally.
 * On first use, putStorageTablesToCentralCacheIfNeed takes a per-table lock and checks a local
 * loaded flag, then a loaded marker in the central cache. Only if both miss does it read the rows
 * from the database and let the subclass split them into item tables. It writes those in parallel
 * batches and then sets both markers. Each lookup then fetches the single item table stored under
 * the requested id, code or prefix and queries it.
 */
package bralabex.data.codetext.support;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

import bralabex.core.context.ContextRefreshEventListener;
import bralabex.core.context.ZSpringApplicationListener;
import bralabex.core.util.SpringContextUtils;
import bralabex.core.util.StopWatch;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.boot.CodeTextConfiguration;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextCacheManipulater;
import bralabex.data.codetext.CodeTextItemNotFoundException;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;
import bralabex.data.codetext.CodeTextTableException;
import bralabex.data.codetext.CodeTextTableProxy;
import bralabex.data.codetext.CodeTextUtils;

public abstract class AbstractCentralCacheTableProxy implements CodeTextTableProxy {
	protected static Logger logger = LoggerFactory.getLogger(AbstractCentralCacheTableProxy.class);
	
	/**
	 * Null until the refresh listener below runs; every bean and cache access in this class goes
	 * through them, so proxies must be built after the context has refreshed.
	 */
	protected static ApplicationContext context;
	protected static CodeTextCacheManipulater cacheProxy;
	
	static {
		ZSpringApplicationListener.addListener(new ContextRefreshEventListener() {
			@Override
			public void postContextRefresh(ApplicationContext applicationContext) {
				context = applicationContext;
				cacheProxy = applicationContext.getBean(CodeTextCacheManipulater.class);
			}});
	}

	/**
	 * Records, per table name, that this process already knows the table is in the central cache,
	 * so later calls skip even the central marker lookup.
	 */
	protected static Map<String, String> tableLoadedLocalFlags = ZCollectionUtils.stringMap();

	/**
	 * allTableLock guards creation of the per-table locks and the lazy timeout lookup; the
	 * per-table locks serialize loading of one table while other tables load concurrently.
	 */
	protected static final Lock allTableLock = new ReentrantLock();
	protected static final Map<String, Lock> tableLocks = ZCollectionUtils.stringMap();
	
	protected Integer timeToWaitForLock;
	/**
	 * Resolved at most once per instance and then reused; if resolving the property throws, the
	 * same fallback is used.
	 */
	protected int timeToWaitForLock() {
		if(timeToWaitForLock == null) {
			allTableLock.lock();
			try {
				timeToWaitForLock = SpringContextUtils.resolveProperty(context, "bralabex.codetext.lock-timeout", Integer.class, 20); // 默认20秒钟
			} catch(Exception e) {
				timeToWaitForLock = 20; // 默认20秒钟
			} finally {
				allTableLock.unlock();
			}
		}
		return timeToWaitForLock;
	}
	
	protected CodeTextTableDefinition definition;
	
	protected AbstractCentralCacheTableProxy() {
		Assert.notNull(cacheProxy, "[cacheProxy] is required");
	}
	
	/**
	 * constructor by CodeTextTableDefinition.
	 * 
	 * @param definition
	 * @throws IllegalArgumentException
	 *         if definition is {@code null}
	 */
	protected AbstractCentralCacheTableProxy(CodeTextTableDefinition definition) {
		// The name keys the table lock, both loaded flags and every central-cache key built here.
		if((definition == null) || ZStringUtils.isEmpty(definition.getName())) {
			throw new IllegalArgumentException("definition and definition.name are required");
		}
		this.definition = definition;
		this.definition.ensureSingleItemKey();
	}
	
	/**
	 * 将数据字典表存储到中央缓存。
	 * <p>
	 * 如果本地已有加载标记，或者集中缓存中已有加载标记，则直接返回；否则从DB加载数据并放入集中缓存。
	 */
	public void putStorageTablesToCentralCacheIfNeed() {
		String tableName = definition.getName();
		
		// Every proxy for this table name receives the same lock object.
		Lock lock = getTableLock(tableName);
		// Assigned only when the local flag misses, which is also the only case that reaches the
		// load path, so the marker written there always has a key.
		String tableLoadedKey = null;
		try {
			// If the lock is not obtained within the timeout, the method returns without loading
			// and without error; an interrupt while waiting is wrapped by the outer catch.
			if(lock.tryLock(timeToWaitForLock(), TimeUnit.SECONDS)) {
				try {
					boolean hitCache = (null != tableLoadedLocalFlags.get(tableName));
					if(!hitCache) {
						// try to get from central cache
						tableLoadedKey = CodeTextUtils.getCentralCacheTableLoadKey(tableName);
						
						if(null != cacheProxy.getFromCentralCache(tableLoadedKey)) {
							tableLoadedLocalFlags.put(tableName, "1");
							hitCache = true;
						}
					}
					// Unlocked explicitly on both early exits because the finally below covers
					// only the load path.
					if(hitCache) {
						lock.unlock();
						return; // hit cache and return directly
					}
				} catch(Exception e) {
					lock.unlock();
					throw e;
				}
				
				// setup all data and put them to central cache.
				try {
					StopWatch watch = new StopWatch(true);
					CodeTextTable[] itemTables = setupItemTables();
					if(logger.isInfoEnabled()) {
						logger.info("{}s to setup {} item tables for: {}", watch.getElapsedSeconds(), itemTables.length, definition.getName());
					}
					
					// Tables are written before the loaded marker, so whoever sees the marker
					// finds the tables present; a failure here leaves both flags unset and the
					// next call tries again.
					putItemTablesToCentralCache(itemTables);
					cacheProxy.putToCentralCache(tableLoadedKey, "1");
					tableLoadedLocalFlags.put(tableName, "1");
					
					watch.stop();
					if(logger.isInfoEnabled()) {
						logger.info("{}s to put {} item tables to central cache", watch.getElapsedSeconds(), itemTables.length);
					}
				} finally {
					lock.unlock();
				}
			}
		} catch(Exception e) {
			// Every failure, including an empty table or an interrupt, reaches the caller as
			// CodeTextTableException naming the table.
			throw new CodeTextTableException("failed to get CodeTextTable: " + tableName, e);
		}
	}
	
	/**
	 * Gets or creates the lock under allTableLock, so concurrent first calls for one name receive
	 * the same instance.
	 */
	protected Lock getTableLock(String tableName) {
		allTableLock.lock();
		try {
			Lock lock = tableLocks.get(tableName);
			if(lock == null) {
				lock = new ReentrantLock();
				tableLocks.put(tableName, lock);
			}
			return lock;
		} finally {
			allTableLock.unlock();
		}
	}
	
	/**
	 * A table with no rows is rejected instead of being cached as empty.
	 */
	protected CodeTextTable[]  setupItemTables() {
		if(logger.isInfoEnabled()) {
			logger.info("attempt to setup [" + definition.getName() + "] and put all items to central cache");
		}
		
		CodeTextDbFetcher dbFetcher = context.getBean(CodeTextDbFetcher.class);
		CodeText[] items = dbFetcher.readAndBuildFromDb(definition);
		if(items.length == 0) {
			throw new CodeTextTableException("table[" + definition.getName() + "] has no item");
		}
		
		return createItemTables(items);
	}
	
	protected abstract CodeTextTable[] createItemTables(CodeText[] items);
	
	
	/**
	 * Reads the one table stored under the key built from the table name and the given id, code or
	 * prefix. A proxy found there is refused with IllegalStateException, and a miss is logged and
	 * then thrown or returned as null.
	 */
	protected CodeTextTable getCachedTableFromRedis(String keyOfCodeText, boolean throwOnNotFound) {
		String cacheKey = CodeTextUtils.getCentralCacheKey(definition.getName(), keyOfCodeText);
		
		CodeTextTable codeTextTable = (CodeTextTable)cacheProxy.getFromCentralCache(cacheKey);
		if(codeTextTable instanceof CodeTextTableProxy) {
			throw new IllegalStateException("central cached table must not be CodeTextTableProxy, but the given is: " + codeTextTable.getClass().getName());
		}
		
		if(codeTextTable == null) {
			if(logger.isInfoEnabled()) {
				logger.info("can not find CodeTextTable[{}] from central cache by: {}", cacheKey, keyOfCodeText);
			}
			if(throwOnNotFound){
				throw new CodeTextItemNotFoundException("can not find CodeTextTable[" + cacheKey + "] from central cache by: " + keyOfCodeText);
			}
		}
		return codeTextTable;
	}
	
	/**
	 * invoke blocks until every item table has been written.
	 */
	protected void putItemTablesToCentralCache(CodeTextTable[] itemTables) {
		CodeTextConfiguration.CodeTextProperties properties = context.getBean(CodeTextConfiguration.CodeTextProperties.class);
		
		ForkJoinPool pool = context.getBean(ForkJoinPool.class);
		PutDataToCentralCacheAction action = new PutDataToCentralCacheAction(new ActionContext(properties.getCentralCacheBatchSize(), itemTables), 0, itemTables.length - 1);
		pool.invoke(action);
	}
	
	/**
	 * Writes tables low..high inclusive, each keyed by its own table name, halving ranges above
	 * the batch size: 10 tables with batch size 4 split into 0..4 and 5..9, then 0..2, 3..4, 5..7
	 * and 8..9.
	 */
	protected class PutDataToCentralCacheAction extends RecursiveAction {
		private final ActionContext actionContext;
		private final int low;
		private final int high;
		
		public PutDataToCentralCacheAction(ActionContext actionContext, int low, int high) {
			this.actionContext = actionContext;
			this.low = low;
			this.high = high;
		}

		@Override
		protected void compute() {
			int size = high - low + 1;
			if(size <= actionContext.batchSize) {
				// less than optimum batch size, just run it
				for(int i = low; i <= high; i++) {
					cacheProxy.putToCentralCache(actionContext.itemTables[i].getTableName(), actionContext.itemTables[i]);
				}
			} else {
				// The unsigned shift keeps the midpoint right even when low + high overflows int.
				int mid = (low + high) >>> 1;
				invokeAll(new PutDataToCentralCacheAction(actionContext, low, mid), new PutDataToCentralCacheAction(actionContext, mid + 1, high));
			}
		}
	}
	
	/**
	 * Read-only state shared by every task of one write: the batch threshold and the array they
	 * index into.
	 */
	protected class ActionContext {
		protected final int batchSize;
		protected final CodeTextTable[] itemTables;
		
		public ActionContext(int batchSize, CodeTextTable[] itemTables) {
			this.batchSize = batchSize;
			this.itemTables = itemTables;
		}
	}
	
	//---------------------------- getById and getByCode ----------------------
	
	protected CodeText getByKey(String key, boolean keyIsCode, boolean throwOnNotFound) {
		// The key itself selects the cached table. A SingleItemTable returns its only item
		// whatever keyIsCode says; any other table is searched by code or id.
		CodeTextTable codeTextTable = getCachedTableFromRedis(key, throwOnNotFound);
		if(codeTextTable instanceof SingleItemTable) {
			return ((SingleItemTable)codeTextTable).getItem();
		}
		if(codeTextTable == null) {
			return null;
		}
		return keyIsCode ? codeTextTable.getByCode(key, throwOnNotFound)
						 : codeTextTable.getById(key, throwOnNotFound); 
	}
	
	
	@Override
	public CodeText getById(String id, boolean throwOnNotFound) {
		return getByKey(id, false, throwOnNotFound);
	}
	
	@Override
	public CodeText getByCode(String code) {
		return getByCode(code, true);
	}
	
	@Override
	public CodeText getByCode(String code, boolean throwOnNotFound) {
		return getByKey(code, true, throwOnNotFound);
	}
	
	
	//---------------------------- 以下为不支持的方法 --------------------------------------
	
	@Override
	public String getTableName() {
		return definition.getName();
	}
	
	/**
	 * not supported - The table data which represents by this CodeTextTableProxy was
	 * initialized in the process {@link #putStorageTablesToCentralCacheIfNeed()}
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	public void init(CodeText[] items, CodeTextTableDefinition definition) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * not supported
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override public boolean isCodeBasedHierarchy() { throw new UnsupportedOperationException(); }

	/**
	 * The fast method for CodeTextTableProxy since no real data is stored
	 */
	@Override public boolean isEmpty() { return false; }
	
	/**
	 * not supported
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override public int size() { throw new UnsupportedOperationException(); }

	/**
	 * not supported
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override public CodeText[] toArray() { throw new UnsupportedOperationException();	}

	@Override
	public List<CodeText> getChildrenByParentCode(String parentCode) {
		// Looks up the table cached under the parent code and asks it for children; a missing
		// entry yields an empty list.
		CodeTextTable codeTextTable = getCachedTableFromRedis(parentCode, false);
		return (codeTextTable != null) ? codeTextTable.getChildrenByParentCode(parentCode) : Collections.emptyList();
	}

	@Override
	public List<CodeText> getLeaves() {
		return Collections.emptyList();
	}

	@Override
	public List<CodeText> getItemsWithCodePrefix(String prefix, int maxItems) {
		// The prefix is used as the cache key as given, so only a prefix equal to a stored key
		// finds a table.
		CodeTextTable codeTextTable = getCachedTableFromRedis(prefix, false);
		return (codeTextTable != null) ? codeTextTable.getItemsWithCodePrefix(prefix, maxItems) : Collections.emptyList();
	}
	
	@Override
	public CodeText getByText(String text, boolean throwOnNotFound) { return null; }
	
	@Override public List<CodeText> fuzzyQuery(String keyword) { return Collections.emptyList(); }
	
}
