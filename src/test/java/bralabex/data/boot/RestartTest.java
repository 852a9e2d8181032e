/*
 * Starts the test application twice in a row without a web server, closing each context before the
 * next one starts. It checks that auditing still fills the created time of a persisted entity
 * after the restart.
 */
package bralabex.data.boot;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import bralabex.data.service.CommonService;
import testapp.TestApplication;
import testapp.domain.Customer;

/**
 * The application starts, closes and starts again in one JVM. Not beside StartTest's context: two
 * open contexts would each create the JVM's one unnamed Ehcache manager.
 */
class RestartTest {
	@Test
	void startsAgainAfterClosingAndAuditsWithTheNewContext() {
		for (int i = 0; i < 2; i++) {
			// try-with-resources closes the context at the end of each pass, so the second run
			// starts only after the first has fully shut down.
			try (ConfigurableApplicationContext app = new SpringApplicationBuilder(TestApplication.class)
					.web(WebApplicationType.NONE).run()) {
				Customer c = new Customer("restart");
				app.getBean(CommonService.class).persist(c);
				assertThat(c.getCreatedTime()).isNotNull();
			}
		}
	}
}
