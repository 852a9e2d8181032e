/*
 * Exercises the library's entity manager factory support without Spring Boot's auto-configuration,
 * against a live MariaDB schema. Two tests call ZDataUtils directly. One builds a factory from a
 * URL and checks that it is reused. The other checks how a URL or keyword picks a dialect class
 * and a data source class. The third test wires a bare Spring context and checks what
 * ZEntityManagerFactoryBean fills in by itself.
 */
package bralabex.data.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;
import org.springframework.context.support.GenericApplicationContext;

import bralabex.data.jpa.ZEntityManagerFactoryBean;
import bralabex.data.jpa.dialect.MariaDBInnoDBDialect;
import bralabex.data.jpa.dialect.ZOracle10gDialect;
import bralabex.data.jpa.dialect.ZSQLServer2008Dialect;
import bralabex.data.jpa.dialect.ZSQLServer2012Dialect;

/** Entity manager factories outside Boot's auto-configuration. */
class OutsideBootTest {
	/**
	 * Needs a running local MariaDB with the bralabex_test schema and a bralabex user, or the
	 * first and third tests fail.
	 */
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/bralabex_test";

	/**
	 * Opens a fresh entity manager for each call and closes it in finally, so a failing query
	 * still releases its connection; the query must yield exactly one row.
	 */
	private static Object queryOnce(EntityManagerFactory emf, String sql) {
		EntityManager em = emf.createEntityManager();
		try {
			return em.createNativeQuery(sql).getSingleResult();
		} finally {
			em.close();
		}
	}

	@Test
	void factoryFromUrlIsSharedByUrlAndUser() {
		EntityManagerFactory emf = ZDataUtils.getEntityManagerFactory(URL, "bralabex", "bralabex");
		// database() returns the current schema, which proves the factory connected to the schema
		// named in the URL.
		assertThat(queryOnce(emf, "select database()")).isEqualTo("bralabex_test");
		// The second call differs only in its third argument, yet it must return the very same
		// instance.
		assertThat(ZDataUtils.getEntityManagerFactory(URL, "bralabex", "another")).isSameAs(emf);
	}

	@Test
	void dialectAndDataSourceAreChosenByKeyword() {
		assertThat(ZDataUtils.determineDialectClass(URL)).isEqualTo(MariaDBInnoDBDialect.class);
		assertThat(ZDataUtils.determineDialectClass("jdbc:oracle:thin:@h:1521:x")).isEqualTo(ZOracle10gDialect.class);
		// The bare keyword picks the 2008 dialect, while a plain sqlserver URL falls through to
		// 2012.
		assertThat(ZDataUtils.determineDialectClass("sqlserver2008")).isEqualTo(ZSQLServer2008Dialect.class);
		assertThat(ZDataUtils.determineDialectClass("jdbc:sqlserver://h")).isEqualTo(ZSQLServer2012Dialect.class);
		// Unknown URLs fail in two ways: the dialect lookup throws IllegalArgumentException, and
		// the data source lookup throws UnsupportedOperationException.
		assertThatThrownBy(() -> ZDataUtils.determineDialectClass("jdbc:h2:mem:x")).isInstanceOf(IllegalArgumentException.class);
		// A mysql URL also maps to the MariaDB data source.
		assertThat(ZDataUtils.determineDataSourceClassName("jdbc:mysql://h/x")).isEqualTo("org.mariadb.jdbc.MariaDbDataSource");
		assertThatThrownBy(() -> ZDataUtils.determineDataSourceClassName("jdbc:h2:mem:x")).isInstanceOf(UnsupportedOperationException.class);
	}

	@Test
	void plainFactoryBeanFillsInDataSourceUnitAndDialect() {
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			// Wraps checked exceptions from the MariaDB data source, because a Supplier cannot
			// throw them.
			context.registerBean("dataSource", DataSource.class, () -> {
				try {
					MariaDbDataSource ds = new MariaDbDataSource(URL);
					ds.setUser("bralabex");
					ds.setPassword("bralabex");
					return ds;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			context.registerBean("emf", ZEntityManagerFactoryBean.class);
			context.refresh();
			// The ampersand prefix asks Spring for the factory bean itself rather than the
			// EntityManagerFactory it produces.
			ZEntityManagerFactoryBean bean = context.getBean("&emf", ZEntityManagerFactoryBean.class);
			// No unit name was set, so the bean is expected to take its own bean name.
			assertThat(bean.getPersistenceUnitName()).isEqualTo("emf");
			assertThat(bean.getJpaPropertyMap().get("hibernate.dialect")).isEqualTo(MariaDBInnoDBDialect.class.getName());
			// 6 & 3 is binary 110 & 011 = 010, which is 2; the driver may return any Number type,
			// hence intValue.
			assertThat(((Number) queryOnce(context.getBean(EntityManagerFactory.class), "select 6 & 3")).intValue()).isEqualTo(2);
		}
	}
}
