/*
 * Entry point for the data layer. It imports the core, data-access, JPA and code-text
 * configurations and the bean-definition post-processor, and it is ordered after the cache, Redis
 * and core auto-configuration. It defines default beans for entity conversion and auditing,
 * Hibernate-aware Jackson, cached introspection and property info, secondary-property updating and
 * a string-keyed Redis template. Its constructor fills Jackson defaults on the shared
 * JacksonProperties before the ObjectMapper is built.
 */
package bralabex.data.boot;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;

import java.util.TimeZone;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.cache.CacheAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.autoconfigure.jackson.JacksonProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;

import bralabex.core.beans.IntrospectionExtensionFetcher;
import bralabex.core.boot.CoreAutoConfiguration;
import bralabex.data.beans.CacheableIntrospectionExtensionFetcher;
import bralabex.data.domain.EntityAuditor;
import bralabex.data.domain.SecondaryPropertiesUpdater;
import bralabex.data.domain.support.CacheablePropertyInfoFetcher;
import bralabex.data.domain.support.DefaultEntityAuditor;
import bralabex.data.domain.support.UuidEntityConverter;
import bralabex.data.jackson.HibernateObjectMapper;
import bralabex.data.jpa.support.SimpleSecondaryPropertiesUpdater;
import bralabex.data.redis.StringKeyRedisTemplate;

/**
 * DAO层配置类.
 */
@AutoConfigureAfter({CacheAutoConfiguration.class, RedisAutoConfiguration.class, CoreAutoConfiguration.class})
@Import({CoreAutoConfiguration.class, DataAccessConfigurations.class, JpaConfigurations.class, CodeTextConfiguration.class, DataBeanDefinitionRegistryPostProcessor.class})
@Configuration
public class DataAutoConfiguration {
	public DataAutoConfiguration(JacksonProperties jacksonProperties) {
		// Changes the JacksonProperties bean in place rather than a copy, so the ObjectMapper
		// builder sees these values.
		setDefaults(jacksonProperties);
	}

	private void setDefaults(JacksonProperties jacksonProperties) {
		// Only unset values are filled, so an inclusion or time zone the user configures still
		// wins; the default inclusion leaves null fields out of JSON.
		if (jacksonProperties.getDefaultPropertyInclusion() == null) {
			jacksonProperties.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
		}
		if (jacksonProperties.getTimeZone() == null) {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a bad ID fails
			// silently rather than throwing.
			jacksonProperties.setTimeZone(TimeZone.getTimeZone("CTT"));
		}
	}

	// Boot's ObjectMapper builder takes every customizer before any of them runs, so this one makes
	// it create this configuration, whose constructor sets the defaults, before they are read.
	@Bean
	public Jackson2ObjectMapperBuilderCustomizer jacksonDefaultsCustomizer() {
		return builder -> {
		};
	}

	@ConditionalOnMissingBean
	@Bean
	public UuidEntityConverter uuidEntityConverter() {
		return new UuidEntityConverter();
	}

	@ConditionalOnMissingBean
	@Bean
	public EntityAuditor entityAuditor() {
		return new DefaultEntityAuditor<>();
	}

	@Bean
	public Hibernate5Module hibernate5Module() {
		// Boot's Jackson auto-configuration registers Module beans with the ObjectMapper, so this
		// bean makes the default mapper handle Hibernate types.
		return HibernateObjectMapper.createHibernateModule();
	}

	@Bean
	public CacheablePropertyInfoFetcher cacheablePropertyInfoFetcher() {
		return new CacheablePropertyInfoFetcher();
	}

	@Bean
	public IntrospectionExtensionFetcher introspectionExtensionFetcher() {
		// As a Spring bean, the fetcher is wrapped by the caching proxy, so its @Cacheable
		// applies; a fetcher created with new elsewhere would not cache.
		return new CacheableIntrospectionExtensionFetcher();
	}

	@ConditionalOnMissingBean
	@Bean
	public SecondaryPropertiesUpdater secondaryPropertiesUpdater() {
		return new SimpleSecondaryPropertiesUpdater();
	}

	// Created only when spring.redis.host is set and no StringKeyRedisTemplate exists; the
	// connection factory comes from Redis auto-configuration, which this class is ordered after.
	@ConditionalOnProperty(prefix = "spring.redis", name = "host")
	@ConditionalOnMissingBean
	@Bean
	public StringKeyRedisTemplate stringKeyRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
		return new StringKeyRedisTemplate(redisConnectionFactory);
	}
}
