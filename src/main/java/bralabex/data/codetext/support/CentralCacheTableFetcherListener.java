/*
 * Builds a central-cache proxy for custom-query definitions unless single-item caching is
 * explicitly false, or whenever it is explicitly true. Names containing division in any case get
 * the hierarchical proxy; returning null defers to other listeners.
 */
package bralabex.data.codetext.support;

import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;

/**
 * 自定义缓存表实体的监听器
 */
public class CentralCacheTableFetcherListener extends CodeTextTableFetcherAdapter {

	@Override
	public CodeTextTable instantiate(CodeTextTableDefinition definition) {
		if((definition.isCustomQuery() && !Boolean.FALSE.equals(definition.getCacheSingleItem())) ||
		   Boolean.TRUE.equals(definition.getCacheSingleItem())
		){
			// 以下为指定实体的实现
			
			if(definition.getName().toLowerCase().contains("division")) {
				// 行政区划
				
				return new Ad15ItemCentralCacheTableProxy(definition);
			} else {
				// 其他
				
				return new SingleItemCentralCacheTableProxy(definition);
			}
		} else {
			// 默认使用标准实现
			return null;
		}
	}

}
