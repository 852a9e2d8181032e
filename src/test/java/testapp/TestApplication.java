package testapp;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;

/** The host application of the tests: the library comes in through its auto-configuration. */
@SpringBootApplication
@EntityScan("testapp.domain")
public class TestApplication {
}
