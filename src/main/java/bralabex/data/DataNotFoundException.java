/*
 * Runtime exception for a data record that could not be found, which also carries a readable
 * message that can be set after construction and otherwise falls back to the exception message.
 */
package bralabex.data;

import org.apache.commons.text.StringEscapeUtils;

import bralabex.core.ReadableException;

/**
 * 数据不存在.
 */
public class DataNotFoundException extends RuntimeException implements ReadableException {
	private String readableMessage;

	public DataNotFoundException() {
	}

	public DataNotFoundException(Class<?> entityClass, Object id) {
		// The id text is HTML-escaped, so an id of a<b appears as a&lt;b, and a null class or id
		// prints as the word null.
		super(String.format("could not find [%s] with id [%s]", (entityClass != null) ? entityClass.getName() : "null",
				(id != null) ? StringEscapeUtils.escapeHtml4(id.toString()) : "null"));
	}

	public DataNotFoundException(String msg) {
		super(msg);
	}

	public DataNotFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}

	@Override
	public String getReadableMessage() {
		// After the no-argument constructor with no setter call, both values are null, so this
		// returns null.
		return readableMessage != null ? readableMessage : getMessage();
	}

	public void setReadableMessage(String readableMessage) {
		this.readableMessage = readableMessage;
	}
}
