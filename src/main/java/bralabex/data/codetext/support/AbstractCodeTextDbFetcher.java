/*
 * Loads a named code-text table from the database. `doGet` looks up the table's definition, or
 * makes a bare one holding only the name, reads the rows through the DAO and initialises a
 * SimpleCodeTextTable from them. Tables without their own SQL share one all-in-one statement and
 * use the table name as the category parameter. Both the DAO and the project definitions must be
 * injected before `doGet` is called.
 */
package bralabex.data.codetext.support;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextFetcher;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;
import bralabex.data.codetext.ProjectCodeTextTableDefinitions;
import bralabex.data.jpa.CommonDao;

public abstract class AbstractCodeTextDbFetcher implements CodeTextFetcher {

	protected final Logger logger = LoggerFactory.getLogger(ZReflectionUtils.findOriginalClass(getClass()));

	private CommonDao dao;
	protected ProjectCodeTextTableDefinitions projectCodeTextTableDefinitions;

	@Resource
	public void setDao(CommonDao dao) {
		this.dao = dao;
	}

	public CommonDao getDao() {
		return dao;
	}

	public void setProjectCodeTextTableDefinitions(ProjectCodeTextTableDefinitions projectCodeTextTableDefinitions) {
		this.projectCodeTextTableDefinitions = projectCodeTextTableDefinitions;
	}

	protected CodeTextTable doGet(String name) {
		Assert.notNull(name);

		// A name with no configured definition still loads, through the shared statement with the
		// name as category.
		CodeTextTableDefinition definition = projectCodeTextTableDefinitions.getDefinitions().get(name);
		if (definition == null) {
			definition = new CodeTextTableDefinition();
			definition.setName(name);
		}

		CodeText[] items = readAndBuildFromDb(definition);
		try {
			SimpleCodeTextTable table = new SimpleCodeTextTable();
			table.init(items, definition);
			return table;
		} catch (Exception exception) {
			throw new IllegalStateException("failed to init CodeTextTable : " + name, exception);
		}
	}

	protected CodeText[] readAndBuildFromDb(CodeTextTableDefinition definition) {
		List<?> queryResult = null;
		String category = null;
		String sql = definition.getSql();
		// With no custom SQL, the shared statement is used and the table name becomes the category
		// query parameter.
		if (ZStringUtils.isEmpty(sql)) {
			sql = projectCodeTextTableDefinitions.getSelectFromAllInOneStatement();
			category = definition.getName();
		}

		if (logger.isInfoEnabled()) {
			logger.info("load " + definition.getName() + " with sql : " + sql);
		}
		try {
			queryResult = doQuery(definition, sql, category);
		} catch (Exception exception) {
			throw new IllegalStateException("failed to load [" + definition.getName() + "] with sql : " + sql, exception);
		}

		int size = queryResult.size();
		// Zero rows is an error only for the shared statement; a custom query may return an empty
		// table.
		if (size == 0 && category != null)
			throw new IllegalStateException("no item with category : " + category);

		if (logger.isInfoEnabled()) {
			logger.info(size + " items are loaded with category : " + definition.getName());
		}

		CodeText[] all = new CodeText[size];
		for (int i = 0; i < queryResult.size(); i++) {
			// Each result row must be a Map, which CodeText is built from.
			all[i] = new CodeText((Map) queryResult.get(i));
		}
		return all;
	}

	protected List<?> doQuery(CodeTextTableDefinition definition, String sql, String category) {
		// MessageFormat replaces {0}, {1} and {2} with empty strings before the query runs.
		if (sql.contains("{0}"))// 模板占位符替换为空串
			sql = MessageFormat.format(sql, "", "", "");
		return category != null ? getDao().findAllInMapBySQL(sql, category) : getDao().findAllInMapBySQL(sql);
	}
}
