/*
 * Collects the four connection settings through setters and hands them to a Spring Boot
 * DataSourceBuilder. There are no getters, so initializeDataSourceBuilder is the only way the
 * values leave the object.
 */
package bralabex.data.boot;

import org.springframework.boot.jdbc.DataSourceBuilder;

/**
 * The settings of one more data source, bound from a numbered prefix such as
 * "1.spring.datasource".
 */
public abstract class AbstractDataSourceProperties {
	private String driverClassName;
	private String url;
	private String username;
	private String password;

	public DataSourceBuilder<?> initializeDataSourceBuilder() {
		// The concrete subclass's class loader is the one the builder searches for a pool
		// implementation; any setting never set is passed on as null.
		return DataSourceBuilder.create(getClass().getClassLoader()).driverClassName(driverClassName).url(url)
				.username(username).password(password);
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
