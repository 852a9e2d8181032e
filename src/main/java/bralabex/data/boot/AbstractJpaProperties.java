/*
 * Collects raw JPA properties and mapping resource names through setters, and copies them into a
 * new Spring Boot JpaProperties on every call of toJpaProperties.
 */
package bralabex.data.boot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;

/**
 * The JPA settings of one more data source, bound from a numbered prefix such as "1.spring.jpa".
 */
public abstract class AbstractJpaProperties {
	private Map<String, String> properties = new HashMap<>();
	private List<String> mappingResources = new ArrayList<>();

	public JpaProperties toJpaProperties() {
		JpaProperties jpaProperties = new JpaProperties();
		jpaProperties.setProperties(properties);
		// The new JpaProperties starts with its own empty mapping list, so after addAll it holds
		// just the configured names.
		jpaProperties.getMappingResources().addAll(mappingResources);
		return jpaProperties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public void setMappingResources(List<String> mappingResources) {
		this.mappingResources = mappingResources;
	}
}
