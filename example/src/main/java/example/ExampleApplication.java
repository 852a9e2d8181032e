/*
 * Boots a Spring application context rooted at the example package; main passes its command-line
 * arguments straight to SpringApplication.run.
 */
package example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** A host application: the data layer comes in through Spring Boot's auto-configuration. */
@SpringBootApplication
public class ExampleApplication {
	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
