/*
 * Builds a central-cache table proxy whose storage is split into one-item tables, one per
 * CodeText. Each table is named by a central cache key derived from the definition's name and the
 * item's value under the definition's single-item key. createItemTables produces those tables, and
 * the constructor then asks the base class to put the storage tables into the central cache.
 */
package bralabex.data.codetext.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;
import bralabex.data.codetext.CodeTextTableException;
import bralabex.data.codetext.CodeTextUtils;

/**
 * A central cache table proxy that wraps each CodeText item in its own
 * {@link SingleItemTable}.
 * 
 */
public class SingleItemCentralCacheTableProxy extends AbstractCentralCacheTableProxy {
	protected static Logger logger = LoggerFactory.getLogger(SingleItemCentralCacheTableProxy.class);

	/**
	 * Construct a new {@link SingleItemCentralCacheTableProxy}
	 * 
	 * @param definition
	 *            definition
	 */
	public SingleItemCentralCacheTableProxy(CodeTextTableDefinition definition) {
		super(definition);
		putStorageTablesToCentralCacheIfNeed();
	}

	@Override
	protected CodeTextTable[] createItemTables(CodeText[] items) {
		String key = definition.getSingleItemKey();
		String tableName = definition.getName();
		CodeTextTable[] tables = new CodeTextTable[items.length];
		int i = 0;
		for (CodeText item : items) {
			Object value = item.get(key);
			// Every item must carry a value under the single-item key. The first null aborts the
			// whole build with CodeTextTableException, so no partial array is returned.
			if (value == null) {
				throw new CodeTextTableException(
						new StringBuilder().append('[').append(key).append("] of ").append(item).append(" can not be null").toString());
			}
			// The cache key doubles as the SingleItemTable's table name. For example, table
			// "region" with key value "01" gives getCentralCacheKey("region", "01"). The array
			// keeps the input order.
			tables[i++] = new SingleItemTable(item, CodeTextUtils.getCentralCacheKey(tableName, value.toString()));
		}
		return tables;
	}

}
