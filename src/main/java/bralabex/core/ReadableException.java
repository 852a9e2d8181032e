/*
 * Marks an exception type that supplies a message meant for end users.
 */
package bralabex.core;

/**
 * An exception whose message can be shown to an end user.
 */
public interface ReadableException {
	String getReadableMessage();
}
