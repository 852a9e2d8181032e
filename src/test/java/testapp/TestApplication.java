/*
 * Boots the library through its auto-configuration for tests and supplies the logged-in user from
 * a static field.
 */
package testapp;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;

import bralabex.data.UserFetcher;
import testapp.domain.Customer;

/** The host application of the tests: the library comes in through its auto-configuration. */
@SpringBootApplication
@EntityScan("testapp.domain")
public class TestApplication {
	/** The user that the host says is logged in. */
	public static volatile Customer currentUser;

	/**
	 * Tests set currentUser directly. With no user, the fetcher returns null when required is
	 * false and throws when it is true.
	 */
	@Bean
	public UserFetcher<Customer> userFetcher() {
		return required -> {
			if (currentUser == null && required) {
				throw new IllegalStateException("no user logged in");
			}
			return currentUser;
		};
	}
}
