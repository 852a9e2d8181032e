/*
 * Updates one hierarchy item in the central cache and in Redis. It also patches the copy of that
 * item kept in its parent's children list. Both tables come from cacheManipulater under keys built
 * by CodeTextUtils.getCentralCacheKey, and both are cast to HierarchySingleItemTable. A missing
 * table or a missing child throws CodeTextItemNotFoundException. Codes that are empty or start
 * with "0" count as roots and stop after the item's own write.
 */
package bralabex.data.codetext.support;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextCacheManipulater;
import bralabex.data.codetext.CodeTextItemNotFoundException;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.redis.StringKeyRedisTemplate;

public class RedisCachedAd15Updater extends RedisCachedTableUpdater {

	@Autowired
	protected CodeTextCacheManipulater cacheManipulater;

	public RedisCachedAd15Updater() {
		super();
	}

	/**
	 * Pulls both collaborators from the application context. The superclass field redisTemplate is
	 * assigned directly here.
	 */
	public RedisCachedAd15Updater(ApplicationContext context) {
		this.cacheManipulater = context.getBean(CodeTextCacheManipulater.class);
		this.redisTemplate = context.getBean(StringKeyRedisTemplate.class);
	}

	public RedisCachedAd15Updater(CodeTextCacheManipulater cacheManipulater, StringKeyRedisTemplate redisTemplate) {
		super(redisTemplate);
		this.cacheManipulater = cacheManipulater;
	}

	public void update(CodeText item, String tableName) {
		String code = item.getCode();
		String cacheKey = CodeTextUtils.getCentralCacheKey(tableName, code);
		HierarchySingleItemTable cacheTable = (HierarchySingleItemTable) cacheManipulater
				.getFromCentralCache(cacheKey);
		if (cacheTable == null) {
			throw new CodeTextItemNotFoundException("can not find CodeTextTable[" + cacheKey
					+ "] from central cache by: " + code);
		}
		// The item's own table is written to Redis before the parent is looked up. If the parent
		// lookup then throws, that first write has already happened.
		cacheTable.setItem(item);
		super.update(cacheTable);

		// 更新父节点
		if (code.isEmpty() || code.startsWith("0")) { // 根节点没有父节点
			return;
		}

		{
			// The parent code comes from Ad15ItemCentralCacheTableProxy.getParentCode, called with
			// null as its first argument.
			String parentCode = Ad15ItemCentralCacheTableProxy.getParentCode(null, code);
			String parentCacheKey = CodeTextUtils.getCentralCacheKey(tableName, parentCode);
			HierarchySingleItemTable parentCacheTable = (HierarchySingleItemTable) cacheManipulater
					.getFromCentralCache(parentCacheKey);
			if (parentCacheTable == null) {
				throw new CodeTextItemNotFoundException("can not find CodeTextTable[" + parentCacheKey
						+ "] from central cache by: " + parentCode);
			}
			CodeText targetChild = null;
			for (CodeText child : parentCacheTable.getItem().getChildren()) {
				if (code.equals(child.getCode())) {
					targetChild = child;
					break;
				}
			}
			if (targetChild == null) {
				throw new CodeTextItemNotFoundException("can not find child[" + code + "] from parent: " + parentCode);
			}
			// The matching child is cleared and refilled in place rather than replaced, so the
			// parent's children list keeps the same object.
			targetChild.clear();
			targetChild.putAll(item);
			super.update(parentCacheTable);
		}
	}
}
