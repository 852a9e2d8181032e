/*
 * Unchecked exception with a message and an optional cause, so callers need no throws clause.
 */
package bralabex.data.codetext;

public class CodeTextTableException extends RuntimeException {

	public CodeTextTableException(String msg) {
		super(msg);
	}

	public CodeTextTableException(String msg,Throwable cause) {
		super(msg,cause);
	}
	
}
