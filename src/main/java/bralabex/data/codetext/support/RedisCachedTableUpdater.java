/*
 * Writes a whole CodeTextTable to Redis as one value under "codetext::" plus the table name,
 * overwriting any earlier value. redisTemplate must be injected or passed to the constructor
 * before update is called.
 */
package bralabex.data.codetext.support;

import org.springframework.beans.factory.annotation.Autowired;

import bralabex.data.codetext.CodeTextTable;
import bralabex.data.redis.StringKeyRedisTemplate;

public class RedisCachedTableUpdater {
	
	@Autowired
	protected StringKeyRedisTemplate redisTemplate;

	public RedisCachedTableUpdater() {
		super();
	}

	public RedisCachedTableUpdater(StringKeyRedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	public void update(CodeTextTable table) {
		if (redisTemplate == null) {
			throw new IllegalStateException("[redisTemplate] is required");
		}
		redisTemplate.opsForValue().set(getRedisCacheKey(table), table);
	}

	/**
	 * For example, a table named "dept" is stored under "codetext::dept".
	 */
	protected String getRedisCacheKey(CodeTextTable table) {
		return "codetext::" + table.getTableName();
	}
	
}
