/*
 * Unchecked exception with a message and an optional cause, so callers need no throws clause.
 */
package bralabex.data.codetext;

public class CodeTextItemNotFoundException extends RuntimeException {

	public CodeTextItemNotFoundException(String msg) {
		super(msg);
	}

	public CodeTextItemNotFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
