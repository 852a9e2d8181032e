/*
 * Unchecked, so it needs no throws clauses on the way up; it carries a message and no cause.
 */
package bralabex.core.boot;

/**
 * Thrown when the application's configuration cannot be used.
 */
public class InvalidConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message) {
		super(message);
	}
}
