/*
 * A predicate: isAcceptable says whether an item passes.
 */
package bralabex.core.util;

public interface Filter<T> {
	boolean isAcceptable(T t);
}
