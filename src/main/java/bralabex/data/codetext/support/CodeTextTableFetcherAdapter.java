/*
 * Gives listeners a default order of Ordered.LOWEST_PRECEDENCE and a natural ordering by that
 * value, so a subclass overrides getOrder only to run ahead of others.
 */
package bralabex.data.codetext.support;

import org.springframework.core.Ordered;

import bralabex.data.codetext.CodeTextTableFetcherListener;

/**
 * Base of {@link CodeTextTableFetcherListener}s: lowest precedence unless overridden, sorted by
 * order value.
 */
public abstract class CodeTextTableFetcherAdapter implements CodeTextTableFetcherListener {

	@Override
	public int getOrder() {
		return Ordered.LOWEST_PRECEDENCE;
	}

	@Override
	public int compareTo(Ordered other) {
		// Integer.compare avoids the overflow that subtracting from LOWEST_PRECEDENCE, which is
		// Integer.MAX_VALUE, would cause.
		return Integer.compare(getOrder(), other.getOrder());
	}
}
