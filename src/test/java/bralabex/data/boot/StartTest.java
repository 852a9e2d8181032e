/*
 * Boots the test application once and checks that the data layer's auto-configuration registered
 * its named beans and applied its JSON mapper settings.
 */
package bralabex.data.boot;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import testapp.TestApplication;
import testapp.domain.Customer;

@SpringBootTest(classes = TestApplication.class)
class StartTest {
	@Autowired
	ApplicationContext context;

	@Test
	void bootLoadsTheDataLayer() {
		// Exactly one DataAutoConfiguration bean: the data layer was configured, and not twice.
		assertThat(context.getBeansOfType(DataAutoConfiguration.class)).hasSize(1);
		for (String name : new String[] { "dataSource", "entityManagerFactory", "transactionManager", "readWriteDao", "dao",
				"readOnlyDao", "bizDao", "attachmentDao", "attachmentContentDao", "service", "bizService", "serviceRequirement",
				"uuidEntityConverter", "entityAuditor", "localCacheManager", "ehCacheManager", "codetextCacheManager",
				"codetextFetcher", "projectCodeTextTableDefinitions", "coreConversionService" }) {
			assertThat(context.containsBean(name)).as(name).isTrue();
		}
		// getBean returns the same instance under both names, so dao and readWriteDao, and
		// bizService and service, are not separate copies.
		assertThat(context.getBean("dao")).isSameAs(context.getBean("readWriteDao"));
		assertThat(context.getBean("bizService")).isSameAs(context.getBean("service"));
	}

	@Test
	void jacksonDefaultsApply() throws Exception {
		ObjectMapper mapper = context.getBean(ObjectMapper.class);
		// The written JSON must carry the name and must have no amount key at all.
		assertThat(mapper.writeValueAsString(new Customer("x"))).contains("\"name\":\"x\"").doesNotContain("amount");
		// The time zone ID is compared as a string, so the mapper must keep that exact ID.
		assertThat(mapper.getSerializationConfig().getTimeZone().getID()).isEqualTo("CTT");
	}
}
