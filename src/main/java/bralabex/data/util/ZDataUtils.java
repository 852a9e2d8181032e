/*
 * Helpers for JPA and Hibernate work: adapting native queries, building SQL fragments, choosing a
 * JDBC data source class and Hibernate dialect from a URL or dialect string, reading binary column
 * values and unwrapping lazy proxies. The vendor checks feed both `determineDataSourceClassName`
 * and `determineDialectClass`, and `getEntityManagerFactory` combines them to build a pooled
 * factory outside Spring. That factory is registered under a name derived from the username and
 * URL, so later calls with the same pair get it back from Hibernate's session factory registry
 * instead of opening another pool.
 */
package bralabex.data.util;

import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.hibernate.Session;
import org.hibernate.internal.SessionFactoryRegistry;
import org.hibernate.jpa.HibernatePersistenceProvider;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.transform.ResultTransformer;
import org.springframework.orm.jpa.persistenceunit.DefaultPersistenceUnitManager;
import org.springframework.util.Assert;

import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.SoftDeletable;
import bralabex.data.jpa.dialect.MariaDBInnoDBDialect;
import bralabex.data.jpa.dialect.ZOracle10gDialect;
import bralabex.data.jpa.dialect.ZSQLServer2005Dialect;
import bralabex.data.jpa.dialect.ZSQLServer2008Dialect;
import bralabex.data.jpa.dialect.ZSQLServer2012Dialect;
import bralabex.data.jpa.support.AliasToLckMapResultTransformer;

abstract public class ZDataUtils {

	/**
	 * With a private constructor on an abstract class, the type can be neither instantiated nor
	 * subclassed from outside; it is used only through its static members.
	 */
	private ZDataUtils() {}

	public static final String TRANSACTION_MANAGER = "transactionManager";
	public static final String TRANSACTION_MANAGER_1 = "transactionManager1";
	public static final String TRANSACTION_MANAGER_2 = "transactionManager2";

	public static final String READ_WRITE_DAO_NAME = "readWriteDao";
	public static final String ENTITY_MANAGER_FACTORY = "entityManagerFactory";
	public static final String ENTITY_MANAGER_FACTORY_1 = "entityManagerFactory1";
	public static final String ENTITY_MANAGER_FACTORY_2 = "entityManagerFactory2";

	public static final int MAX_LENGTH_SQLSERVER_N_TYPE = 4000;
	public static final int MAX_LENGTH_ORACLE_N_TYPE = 2000;

	public static Query resultRowToMap(Query q) {
		// Rows come back as maps keyed by column alias, as produced by the shared transformer
		// instance.
		return setResultTransformer(q, AliasToLckMapResultTransformer.INSTANCE);
	}

	public static Query setResultTransformer(Query q, ResultTransformer resultTransformer) {
		try {
			// The JPA query must be backed by Hibernate, because the transformer can only be set
			// on Hibernate's own query type; any failure here is rethrown as
			// `IllegalStateException`.
			org.hibernate.query.Query query = q.unwrap(org.hibernate.query.Query.class);
			query.setResultTransformer(resultTransformer);
			// The original JPA query is returned, not the unwrapped one, so callers can keep
			// chaining JPA calls.
			return q;
		} catch(Exception e) {
			throw new IllegalStateException("failed to convert row to map", e);
		}
	}

	public static String getParametersString4In(int startWith, int count) {
		// Placeholders are numbered from `startWith` upward, for example `startWith` 3 and `count`
		// 2 give "(?3, ?4)". The first placeholder is always written, so a `count` of 0 or 1 still
		// yields one.
		StringBuilder sql = new StringBuilder(count*4)
			.append("(?").append(startWith++);

		for(int i = 1; i < count; i++) {
			sql.append(", ?").append(startWith++);
		}

		return sql.append(")").toString();
	}

	public static String getDeletedFilterIfNeed(String tableAlias, Class<?> entityClass) {
		// Only entity types implementing `SoftDeletable` get the filter; for all others the empty
		// string is returned and can be appended unchanged.
		if(SoftDeletable.class.isAssignableFrom(entityClass)) {
			if(tableAlias != null) {
				// With alias "t" the result is " and (t.deleted = 0) "; the leading "and" means it
				// must follow an existing condition.
				return ZStringUtils.sb(tableAlias.length() + 25).append(" and (").append(tableAlias).append(".deleted = 0) ").toString();
			}
			return " and (deleted = 0) ";
		}
		return "";
	}

	private static boolean containsKeyword(String str, String keyword) {
		return ZStringUtils.containsIgnoreCase(str, keyword);
	}

	public static boolean isOracleKeyword(String str) {
		return containsKeyword(str, "oracle");
	}

	public static boolean isSqlserverKeyword(String str) {
		return containsKeyword(str, "sqlserver");
	}

	public static boolean isMySQLKeyword(String str) {
		// Both the "maria" and "mysql" spellings map to the same vendor.
		return containsKeyword(str, "maria") || containsKeyword(str, "mysql");
	}

	/**
	 * 根据数据库url或者方言等字符串，决定数据源类
	 *
	 * @param urlOrDialectral 数据库url或者方言等
	 */
	public static String determineDataSourceClassName(String urlOrDialectral) {
		// MySQL is tested before Oracle and SQL Server, so a string matching several keywords
		// resolves to the first match in this order.
		if (isMySQLKeyword(urlOrDialectral)) {
			return "org.mariadb.jdbc.MariaDbDataSource";
		} else if (isOracleKeyword(urlOrDialectral)) {
			return "oracle.jdbc.pool.OracleDataSource";
		} else if (isSqlserverKeyword(urlOrDialectral)) {
			return "com.microsoft.sqlserver.jdbc.SQLServerDataSource";
		}

		// Strings matching no known vendor fail fast here rather than yielding a null class name.
		throw new UnsupportedOperationException("can not determine dataSource by : " + urlOrDialectral);
	}

	/** 根据数据库连接url或者方言字符串，决定dialect类 */
	public static Class<?> determineDialectClass(String driverClassNameOrDialectral) {
		// A null input skips all checks and ends in the `IllegalArgumentException` below.
		if(driverClassNameOrDialectral != null) {
			if(isMySQLKeyword(driverClassNameOrDialectral)) {
				return MariaDBInnoDBDialect.class;
			}
			if(isOracleKeyword(driverClassNameOrDialectral)) {
				return ZOracle10gDialect.class;
			}
			if(isSqlserverKeyword(driverClassNameOrDialectral)) {
				// Years are tested newest first, and a SQL Server string with no recognised year
				// falls back to the 2012 dialect; for example "sqlserver2008" selects the 2008
				// dialect.
				if(driverClassNameOrDialectral.contains("2012")) {
					return ZSQLServer2012Dialect.class;
				} else if(driverClassNameOrDialectral.contains("2008")) {
					return ZSQLServer2008Dialect.class;
				} else if(driverClassNameOrDialectral.contains("2005")) {
					return ZSQLServer2005Dialect.class;
				} else {
					return ZSQLServer2012Dialect.class;
				}
			}
		}

		throw new IllegalArgumentException("can not determine dialect for : " + driverClassNameOrDialectral);
	}

	/** 从content中读取二进制内容。content为null时返回null */
	public static byte[] readBinary(Object content) {
		// Byte arrays are returned as they are, not copied; only `Blob` contents are read into a
		// new array.
		if(content == null) {
			return null;
		}
		if(content instanceof byte[]) {
			return (byte[])content;
		} else if(content instanceof Blob) {
			Blob blob = (Blob)content;
			try {
				long blobLength = blob.length();
				// A Java array is indexed by `int`, so a blob longer than `Integer.MAX_VALUE`
				// bytes cannot be held in one array.
				if(blobLength > Integer.MAX_VALUE) {
					throw new UnsupportedOperationException("the length of the blob "
						+ blobLength + " > " + Integer.MAX_VALUE + ". too long to read");
				}

				byte[] buf = new byte[(int)blobLength];

				// read until the buffer is full, a single read may return fewer bytes
				InputStream in = blob.getBinaryStream();
				int offset = 0;
				while(offset < buf.length) {
					int read = in.read(buf, offset, buf.length - offset);
					// A negative count means the stream has ended, so the loop stops even if the
					// buffer is not yet full.
					if(read < 0) {
						break;
					}
					offset += read;
				}

				return buf;

			} catch (SQLException | IOException e) {

				throw new IllegalStateException("failed to read content from blob", e);

			} finally {

				try {
					// The blob is freed on success and on failure alike, and an error while
					// freeing is swallowed so it cannot hide the result or the original exception.
					blob.free();
				} catch (Exception e) { }
			}
		} else {
			throw new UnsupportedOperationException("unrecognized content : " + content);
		}
	}

	/**
	 * 另见 {@link org.hibernate.proxy.HibernateProxy}
	 * 性能较差
	 *
	 * @param maybeProxy 可能为proxy的实例
	 */
	public static <T> T unproxy(Object maybeProxy, Class<T> conditionalClass) {
		// The class argument only fixes the generic return type and takes no other part in the
		// result.
		return unproxy(maybeProxy);
	}

	/**
	 * 另见 {@link org.hibernate.proxy.HibernateProxy}
	 * 性能较差
	 *
	 * @param maybeProxy 可能为proxy的实例
	 */
	public static <T> T unproxy(Object maybeProxy) {

		Object unwrappedObject = maybeProxy;

		// Objects that are not Hibernate proxies pass through unchanged; the unchecked cast means
		// a wrong type surfaces as `ClassCastException` at the caller's assignment.
		if(maybeProxy instanceof HibernateProxy) {
			LazyInitializer lazyInitializer = ((HibernateProxy)maybeProxy).getHibernateLazyInitializer();
			// An uninitialized proxy is loaded first, so that `getImplementation` returns the real
			// entity.
			if(lazyInitializer.isUninitialized()) {
				lazyInitializer.initialize();
			}
			unwrappedObject = lazyInitializer.getImplementation();
		}

		return (T)unwrappedObject;
	}

	/** 是否是已初始化的代理 */
	public static boolean isInitializedProxy(Object maybeProxy) {
		if(maybeProxy instanceof HibernateProxy) {
			LazyInitializer lazyInitializer = ((HibernateProxy)maybeProxy).getHibernateLazyInitializer();
			return (lazyInitializer.isUninitialized() == false);
		}

		// Objects that are not proxies count as not an initialized proxy.
		return false;
	}

	/**
     * 性能较差。用class查找。 如果上层方法传递进来EntityPersister，则应该直接拿EntityPersister进行操作
     */
	public static AbstractEntityPersister getEntityPersister(Session session, Class<?> entityClass) {
		AbstractEntityPersister entityPersister = (AbstractEntityPersister)session.getSessionFactory()
				.getClassMetadata(entityClass);

        // Unmapped classes yield no metadata, and that case is turned into an exception instead of
        // a null return.
        if(entityPersister == null) {
            throw new IllegalArgumentException("No EntityPersister for : " + entityClass);
        }
        return entityPersister;
	}

	/**
	 * 非spring环境下创建EntityManagerFactory，用于连接独立数据库<br>
	 * 相同的url和用户名使用同一个连接池
	 *
	 * @param driverClassNameOrDialect 数据库连接url 例如<br>
     * "jdbc:mysql://db.example:3306/sampledb?useUnicode=true&characterEncoding=UTF-8";
	 * @param username 用户名
	 * @param password 密码
	 */
	public static EntityManagerFactory getEntityManagerFactory(String driverClassNameOrDialect,
			String username, String password) {

		Assert.hasLength(driverClassNameOrDialect, "[jdbcUrl] is requried");
		Assert.hasLength(username, "[username] is requried");

		// same jdbc url/username and persistence unit name
		// we use same connection pool
		String connectionInfo =
				ZStringUtils.sb(driverClassNameOrDialect.length() + username.length() + 8).append(username).append("@")
					.append(driverClassNameOrDialect)
					.toString();
		// The key is built only from "username@url", so the password takes no part in choosing the
		// shared factory.
		connectionInfo = "factory_" + ZStringUtils.md5AsHex(connectionInfo);

		EntityManagerFactory emf = SessionFactoryRegistry.INSTANCE
				.getNamedSessionFactory(connectionInfo);

        // A factory is built only when none is registered under the key; otherwise the registered
        // one is reused.
        if(emf == null) {
            HikariDataSource dataSource = new HikariDataSource();
            dataSource.setDataSourceClassName(determineDataSourceClassName(driverClassNameOrDialect));
            dataSource.setUsername(username);
            dataSource.setPassword(password);
            dataSource.setMaximumPoolSize(5);
            // The pool is named after the same key as the factory, so the two can be matched to
            // each other.
            dataSource.setPoolName("pool_" + connectionInfo);
            Properties dsProperties = new Properties();
            dsProperties.put("url", driverClassNameOrDialect);
            dataSource.setDataSourceProperties(dsProperties);

            DefaultPersistenceUnitManager pum = new DefaultPersistenceUnitManager();
            pum.setDefaultDataSource(dataSource);
            pum.setDefaultPersistenceUnitName(connectionInfo);
            pum.setPackagesToScan("mockpackage");
            pum.setDefaultPersistenceUnitRootLocation(null);
            // The unit manager must be initialized before `obtainDefaultPersistenceUnitInfo` below
            // can return the unit info.
            pum.afterPropertiesSet();

            Map<String, Object> properties = new HashMap<>(4);
            properties.put("hibernate.dialect", determineDialectClass(driverClassNameOrDialect));
            properties.put("hibernate.show_sql", false);
            // Setting the session factory name registers the new factory under the key, which is
            // what the registry lookup above finds on later calls.
            properties.put("hibernate.session_factory_name", connectionInfo);
            emf = new HibernatePersistenceProvider().createContainerEntityManagerFactory(
                    pum.obtainDefaultPersistenceUnitInfo(), properties);
        }

		return emf;
	}
}
