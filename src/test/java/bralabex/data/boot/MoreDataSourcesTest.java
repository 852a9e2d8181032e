/*
 * Boots the test application with two numbered data sources besides the main one, and checks that
 * each numbered service and dao reads and writes only its own database. An entity saved through
 * one service is looked up by its id through the other daos, which must not find it.
 */
package bralabex.data.boot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

import bralabex.data.DataNotFoundException;
import bralabex.data.jpa.CommonDao;
import bralabex.data.service.CommonService;
import testapp.TestApplication;
import testapp.domain.Customer;

/** Numbered data sources get their own dao, service and transaction manager. */
@SpringBootTest(classes = TestApplication.class, properties = {
		"spring.jpa.properties.hibernate.hbm2ddl.auto=create-drop",
		"1.spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/bralabex_test1",
		"1.spring.datasource.username=bralabex", "1.spring.datasource.password=bralabex",
		"2.spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/bralabex_test2",
		"2.spring.datasource.username=bralabex", "2.spring.datasource.password=bralabex" })
class MoreDataSourcesTest {
	// The unqualified beans belong to the main data source; the ones qualified 1 and 2 belong to
	// the numbered data sources.
	@Autowired
	CommonService service;
	@Autowired
	@Qualifier("service1")
	CommonService service1;
	@Autowired
	@Qualifier("service2")
	CommonService service2;
	@Autowired
	@Qualifier("dao1")
	CommonDao dao1;
	@Autowired
	@Qualifier("dao2")
	CommonDao dao2;
	@Autowired
	CommonDao dao;

	@Test
	void service1WritesIntoDatabase1Only() {
		Customer one = new Customer("one");
		service1.persist(one);
		assertThat(dao1.<Customer>find(Customer.class, one.getId()).getName()).isEqualTo("one");
		// dao.find returns null for an id that is absent, while service.find, used in the next
		// test, throws instead.
		assertThat(dao.<Customer>find(Customer.class, one.getId())).isNull();
		assertThat(dao2.<Customer>find(Customer.class, one.getId())).isNull();
		// Asks the database for its current schema name, which proves that dao1's connection
		// points at the first test schema.
		assertThat(dao1.getSingleResultBySQL("select database()").toString()).isEqualTo("bralabex_test1");

		Customer main = new Customer("main");
		service.persist(main);
		assertThat(dao1.<Customer>find(Customer.class, main.getId())).isNull();
	}

	@Test
	void readsGoThroughEachServicesOwnTransactionManager() {
		Customer main = new Customer("main-only");
		service.persist(main);
		assertThat(service.<Customer>find(Customer.class, main.getId()).getName()).isEqualTo("main-only");
		// service1 looks in database 1, where the row persisted through the main service never
		// went, so its find throws DataNotFoundException.
		assertThatThrownBy(() -> service1.find(Customer.class, main.getId())).isInstanceOf(DataNotFoundException.class);
		// Each service's requirement carries the dao of its own data source, and that dao is where
		// the service's reads go.
		assertThat(service.getRequirement().getDao()).isSameAs(dao);
		assertThat(service2.getRequirement().getDao()).isSameAs(dao2);
	}
}
