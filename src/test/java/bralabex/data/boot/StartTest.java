package bralabex.data.boot;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import testapp.TestApplication;

@SpringBootTest(classes = TestApplication.class)
class StartTest {
	@Autowired
	ApplicationContext context;

	@Test
	void bootLoadsTheDataLayer() {
		assertThat(context.getBeansOfType(DataAutoConfiguration.class)).hasSize(1);
		for (String name : new String[] { "dataSource", "entityManagerFactory", "transactionManager", "readWriteDao", "dao",
				"readOnlyDao", "bizDao", "attachmentDao", "attachmentContentDao", "service", "bizService", "serviceRequirement",
				"uuidEntityConverter", "entityAuditor", "localCacheManager", "ehCacheManager", "codetextCacheManager",
				"codetextFetcher", "projectCodeTextTableDefinitions", "coreConversionService" }) {
			assertThat(context.containsBean(name)).as(name).isTrue();
		}
		assertThat(context.getBean("dao")).isSameAs(context.getBean("readWriteDao"));
	}
}
