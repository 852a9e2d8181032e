/*
 * Registers two beans. The first is a conversion service holding Boot's default converters plus
 * every GenericConverter bean; it is dropped when another ConversionService bean exists. The
 * second is the listener that receives the context's refresh and close events, and through which
 * every registered ContextRefreshEventListener gets the refreshed context.
 */
package bralabex.core.boot;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.cache.CacheAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.converter.GenericConverter;

import bralabex.core.context.ZSpringApplicationListener;

/**
 * Core beans: the conversion service holding every {@link GenericConverter} bean, and the listener
 * that hands the refreshed context to the static context listeners. Caching is enabled here, before
 * Boot's cache auto-configuration, so that Boot sets up the cache manager of spring.cache.type.
 */
@AutoConfigureBefore(CacheAutoConfiguration.class)
@EnableCaching
@Configuration
public class CoreAutoConfiguration {

	/**
	 * Not named "conversionService": a bean of that name would be taken up by the bean factory
	 * itself, before the converters it holds can be created.
	 */
	@ConditionalOnMissingBean(ConversionService.class)
	@Bean
	public ConversionService coreConversionService(ObjectProvider<GenericConverter> converters) {
		// ApplicationConversionService starts with Boot's default converters and formatters, so
		// the bean converters are added on top of them.
		ApplicationConversionService conversionService = new ApplicationConversionService();
		// orderedStream gives the converter beans in their @Order or Ordered sequence, which is
		// the order they are added in.
		converters.orderedStream().forEach(conversionService::addConverter);
		return conversionService;
	}

	@Bean
	public static ZSpringApplicationListener zSpringApplicationListener() {
		return new ZSpringApplicationListener();
	}
}
