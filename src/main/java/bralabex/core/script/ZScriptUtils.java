/*
 * Evaluates SpEL text against a root object with one shared parser; every call parses the
 * expression again, because nothing caches it.
 */
package bralabex.core.script;

import org.springframework.expression.spel.standard.SpelExpressionParser;

public abstract class ZScriptUtils {
	private static final SpelExpressionParser parser = new SpelExpressionParser();

	/** Evaluates a Spring expression on the root object; evaluation errors are let through. */
	public static Object evalSpringExpression(String expression, Object root) {
		return parser.parseExpression(expression).getValue(root);
	}
}
