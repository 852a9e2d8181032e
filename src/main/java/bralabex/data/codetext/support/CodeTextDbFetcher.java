/*
 * Loads code-text tables from the database. get looks up a definition by name and passes it to
 * doGet, which creates the table. doGet returns proxies untouched and fills every other table from
 * readAndBuildFromDb. A definition with its own SQL runs that query with no parameters. A
 * definition without SQL falls back to the shared all-in-one statement from
 * projectCodeTextTableDefinitions, with the definition name bound as the category. Each result row
 * becomes one CodeText, in query order.
 */
package bralabex.data.codetext.support;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.util.Assert;

import bralabex.core.util.ZStringUtils;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;
import bralabex.data.codetext.CodeTextTableException;
import bralabex.data.codetext.CodeTextTableProxy;
import bralabex.data.jpa.CommonDao;

/**
 * 1. 通过数据库查询来加载的fetcher <br />
 * 2. 需要给出TableDefinitions列表(一般从application context读取得到) <br />
 *
 */
public class CodeTextDbFetcher extends AbstractCodeTextFetcher {
	
	@Resource
	private CommonDao dao;
	
	public CommonDao getDao() {
		return dao;
	}

	protected CodeTextTable doGet(CodeTextTableDefinition definition) {
		CodeTextTable table = instantiate(definition);
		// Proxies are returned before any query runs, so they never receive init.
		if (table instanceof CodeTextTableProxy) { // skip initialization for table proxies
			return table;
		}

		// A failed read or a failed init is wrapped in IllegalStateException, with the table name
		// in the message.
		try {
			CodeText[] items = readAndBuildFromDb(definition);
			table.init(items, definition);
			return table;
		} catch (Exception e) {
			throw new IllegalStateException("failed to create and init CodeTextTable: "	+ definition.getName(), e);
		} 
	}

	public CodeText[] readAndBuildFromDb(CodeTextTableDefinition definition) {
		Assert.notNull(definition, "[definition] is required");
		
		String sql = definition.getSql();
		String category = null;
		// Empty SQL switches to category mode. category stays null otherwise, and both doQuery and
		// the size check below branch on that null.
		if (ZStringUtils.isEmpty(sql)) {
			sql = projectCodeTextTableDefinitions.getSelectFromAllInOneStatement();
			category = definition.getName();
		}
		List<?> queryResult = doQuery(definition, sql, category);
		
		int size = queryResult.size();
		// Zero rows is an error only in category mode. A definition with its own SQL may load an
		// empty table.
		if (size == 0 && category != null) {
			throw new CodeTextTableException("can't find item with category [" + category + "] from bm_allInOne");
		}
		
		if (logger.isInfoEnabled()) {
			logger.info(size + " items are loaded with definition: " + definition.getName());
		}
		
		CodeText[] all = new CodeText[size];
		for (int i = 0; i < queryResult.size(); i++) {
			// Each row is cast to a map, the row form returned by findAllInMapBySQL in doQuery.
			all[i] = new CodeText((Map<String, Object>) queryResult.get(i));
		}
		return all;
	}

	protected List<?> doQuery(CodeTextTableDefinition definition, String sql, String category) {
		if (logger.isInfoEnabled()) {
			if (category != null) {
				logger.info("load [{}] with sql => {}", definition.getName(), sql);
			} else {
				logger.info("load [{}] with sql:\n{}", definition.getName(), sql);
			}
		}
		// In category mode the category is the only bind parameter of the shared statement.
		return category != null ? 
				getDao().findAllInMapBySQL(sql, category) : getDao().findAllInMapBySQL(sql);
	}
	

	@Override
	public CodeTextTable get(String tableName) {
		CodeTextTableDefinition definition = getDefinition(tableName);
		return doGet(definition);
	}

	@Override
	public Object get(String tableName, Object context) {
		throw new UnsupportedOperationException();
	}

	
}
