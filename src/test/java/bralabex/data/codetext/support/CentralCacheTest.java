/*
 * Runs the application with code tables cached in a Redis database, which is flushed first. It
 * checks how tables are split into one key per item, how a loaded flag stops a second load from
 * the database, how the updaters rewrite cached items, and plain put, get and evict on the central
 * cache. Custom SQL and division tables go through central-cache proxies, while all-in-one
 * categories stay in the local cache.
 */
package bralabex.data.codetext.support;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextCacheManipulater;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.redis.StringKeyRedisTemplate;
import bralabex.data.service.CommonService;
import testapp.CodeTextData;
import testapp.TestApplication;

/** Code tables in the central cache on a real Redis server. */
@SpringBootTest(classes = TestApplication.class, properties = { "bralabex.codetext.cache=REDIS", "spring.cache.type=redis",
		"spring.redis.host=127.0.0.1", "spring.redis.database=3" })
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CentralCacheTest {
	@Autowired
	CommonService service;
	@Autowired
	StringKeyRedisTemplate redisTemplate;
	@Autowired
	ApplicationContext context;

	@BeforeAll
	void createData() {
		// The flush ensures that no key or loaded flag left by an earlier run hides the rows
		// created next.
		redisTemplate.getConnectionFactory().getConnection().flushDb();
		CodeTextData.create(service);
	}

	@Test
	void customSqlTablesAreStoredItemByItem() {
		CodeTextTable region = CodeTextUtils.getFetcher().get("region");
		assertThat(region).isInstanceOf(SingleItemCentralCacheTableProxy.class);
		assertThat(region.getById("r1101", true).getText()).isEqualTo("北京市辖区");
		// Each item is stored under its own key, built from the cache name, the table name and the
		// id, and one more key marks the table as loaded.
		assertThat(redisTemplate.hasKey("codetext::codetext:region:r1101")).isTrue();
		assertThat(redisTemplate.hasKey("codetext::codetext.loaded:region")).isTrue();

		// another instance of the application sees the loaded flag and does not read the database again
		service.updateBySQL("update t_region set text = 'changed' where id = 'r1101'");
		// Clearing the in-process flags imitates another application instance, which must then
		// rely on the loaded key in Redis; it skips the database, so the changed row is not seen.
		AbstractCentralCacheTableProxy.tableLoadedLocalFlags.clear();
		assertThat(CodeTextUtils.getFetcher().get("region").getById("r1101", true).getText()).isEqualTo("北京市辖区");

		// an item changed through the updater is what the next lookup sees
		SingleItemTable stored = (SingleItemTable) CodeTextUtils.getCacheManipulater()
				.getFromCentralCache(CodeTextUtils.getCentralCacheKey("region", "r1101"));
		stored.getItem().put("text", "updated");
		new RedisCachedTableUpdater(redisTemplate).update(stored);
		assertThat(CodeTextUtils.getFetcher().get("region").getById("r1101", true).get("text")).isEqualTo("updated");

		// an all-in-one table stays in the local cache
		assertThat(CodeTextUtils.getTextByCode("sex", "2")).isEqualTo("女");
	}

	@Test
	void divisionTableIsAHierarchy() {
		CodeTextTable division = CodeTextUtils.getFetcher().get("division");
		// Division codes are fifteen digits whose trailing zeros mark the level, so each parent is
		// derived from the code itself.
		assertThat(division).isInstanceOf(Ad15ItemCentralCacheTableProxy.class);
		assertThat(division.getChildrenByParentCode("")).extracting(CodeText::getCode).containsExactly("110000000000000", "120000000000000");
		assertThat(division.getChildrenByParentCode("110000000000000")).extracting(CodeText::getCode).containsExactly("110100000000000");
		assertThat(division.getByCode("110101000000000").getText()).isEqualTo("东城区");

		CodeText renamed = new CodeText("110101000000000", "东城");
		// An update through the context-based updater shows both when the item is looked up by
		// code and when it is listed under its parent.
		new RedisCachedAd15Updater(context).update(renamed, "division");
		assertThat(division.getByCode("110101000000000").getText()).isEqualTo("东城");
		assertThat(division.getChildrenByParentCode("110100000000000")).extracting(CodeText::getText).containsExactly("东城");
	}

	@Test
	void putGetAndEvict() {
		CodeTextCacheManipulater cache = CodeTextUtils.getCacheManipulater();
		assertThat(cache.isCentralCacheEnabled()).isTrue();
		// Keys given here are stored in Redis with the codetext:: prefix, as the hasKey check
		// shows, and after evict the get returns null.
		cache.putToCentralCache("baseBillRisk|0|AD33", "risk");
		assertThat(cache.getFromCentralCache("baseBillRisk|0|AD33")).isEqualTo("risk");
		assertThat(redisTemplate.hasKey("codetext::baseBillRisk|0|AD33")).isTrue();
		cache.evictFromCentralCache("baseBillRisk|0|AD33");
		assertThat(cache.getFromCentralCache("baseBillRisk|0|AD33")).isNull();
	}
}
