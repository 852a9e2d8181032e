/*
 * Holds the table definitions and decides which table implementation to build for a definition.
 * After Spring injects the context and definitions, afterPropertiesSet collects the
 * CodeTextTableFetcherListener beans in sorted order. getDefinition returns the registered
 * definition for a name, creating and registering a bare one on first request. instantiate asks
 * the listeners in order, then falls back to a configured table class or SimpleCodeTextTable.
 */
package bralabex.data.codetext.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;

import bralabex.core.util.ZReflectionUtils;
import bralabex.data.codetext.CodeTextFetcher;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;
import bralabex.data.codetext.CodeTextTableFetcherListener;
import bralabex.data.codetext.ProjectCodeTextTableDefinitions;

public abstract class AbstractCodeTextFetcher implements CodeTextFetcher, InitializingBean {
	protected final Logger logger = LoggerFactory.getLogger(ZReflectionUtils.findOriginalClass(getClass()));
	
	@Autowired
	private ApplicationContext context;
	public ApplicationContext getContext() { return this.context; }

	private final Lock definitionLock = new ReentrantLock();
	
	private List<CodeTextTableFetcherListener> listeners;
	protected List<CodeTextTableFetcherListener> getListeners() { return listeners; }
	
	protected ProjectCodeTextTableDefinitions projectCodeTextTableDefinitions;
	@Autowired
	public void setProjectCodeTextTableDefinitions(@NonNull ProjectCodeTextTableDefinitions projectCodeTextTableDefinitions) {
		this.projectCodeTextTableDefinitions = projectCodeTextTableDefinitions;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		loadListeners();
	}
	
	/**
	 * Listeners are sorted by natural order, so they must be mutually comparable; with no listener
	 * beans the list stays null and instantiate goes straight to the defaults.
	 */
	protected void loadListeners() {
		Map<String, CodeTextTableFetcherListener> map = context.getBeansOfType(CodeTextTableFetcherListener.class);
		if(map.size() > 0) {
			listeners = new ArrayList<CodeTextTableFetcherListener>(map.values());
			Collections.sort(listeners);
		}
	}
	
	/**
	 * 获取表定义
	 * 
	 * @param tableName
	 * @return table definition.
	 * @throws IllegalArgumentException
	 *         if tableName is {@code null}
	 */
	public CodeTextTableDefinition getDefinition(String tableName) {
		Assert.notNull(tableName, "[tableName] is required");
		
		// The get-then-put on the shared definitions map runs under this lock, so concurrent
		// callers for one new name all receive the same registered definition.
		definitionLock.lock();
		try {
			CodeTextTableDefinition definition = projectCodeTextTableDefinitions.getDefinitions().get(tableName);
			if(definition == null) {
				definition = new CodeTextTableDefinition();
				definition.setName(tableName);
				projectCodeTextTableDefinitions.getDefinitions().put(tableName, definition);
			}
			return definition;
		} finally {
			definitionLock.unlock();
		}
	}

	protected CodeTextTable instantiate(CodeTextTableDefinition definition) {
		Assert.notNull(definition, "[definition] is required");
		
		CodeTextTable codeTextTable = null;
		if(listeners != null) {
        	// The first listener returning a non-null table wins, and later listeners are not
        	// asked.
        	for(CodeTextTableFetcherListener listener : listeners) {
        		codeTextTable = listener.instantiate(definition);
        		if(codeTextTable != null) {
        			return codeTextTable;
        		}
        	}
        }
		
		if(codeTextTable == null) {
			// A configured table class is created by reflection and must be a CodeTextTable, or
			// the cast fails.
			if(definition.getTableClass() != null) {
				codeTextTable = (CodeTextTable) ZReflectionUtils.newInstance(definition.getTableClass());
			} else {
				codeTextTable = new SimpleCodeTextTable();
			}
		}
		return codeTextTable;
	}

}
