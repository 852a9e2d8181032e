/*
 * Helpers that treat null, collections, maps and arrays alike. Array elements are read through
 * java.lang.reflect.Array, so one method serves int[], Object[] and List. They test emptiness,
 * copy elements into sets or fixed-size chunks, read the first element, and create a new empty
 * collection matching a declared collection type. Null input yields an empty result or null, not
 * an exception.
 */
package bralabex.core.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class ZCollectionUtils {
	/**
	 * Shared zero-length arrays, so callers can return an empty result without allocating.
	 */
	public static final int[] EMPTY_INT_ARRAY = new int[0];
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	/** null, an empty collection, map or array count as empty. */
	public static boolean isEmpty(Object collectionOrArray) {
		if (collectionOrArray == null) {
			return true;
		}
		if (collectionOrArray instanceof Collection) {
			return ((Collection<?>) collectionOrArray).isEmpty();
		}
		if (collectionOrArray instanceof Map) {
			return ((Map<?, ?>) collectionOrArray).isEmpty();
		}
		if (collectionOrArray.getClass().isArray()) {
			return Array.getLength(collectionOrArray) == 0;
		}
		// Any other object counts as non-empty, including an empty String.
		return false;
	}

	public static boolean notEmpty(Object collectionOrArray) {
		return !isEmpty(collectionOrArray);
	}

	/** The strings of an array or a collection as a set; null gives an empty set. */
	public static Set<String> stringSet(Object arrayOrCollection) {
		Set<String> set = new HashSet<>();
		if (arrayOrCollection instanceof Collection) {
			for (Object o : (Collection<?>) arrayOrCollection) {
				// Each element is cast to String, so a non-String element throws
				// ClassCastException.
				set.add((String) o);
			}
		} else if (arrayOrCollection != null) {
			// An object that is neither a collection nor an array makes Array.getLength throw
			// IllegalArgumentException; an int[] fails the String cast instead, since Array.get
			// boxes its elements.
			for (int i = 0; i < Array.getLength(arrayOrCollection); i++) {
				set.add((String) Array.get(arrayOrCollection, i));
			}
		}
		return set;
	}

	public static <V> Map<String, V> stringMap() {
		return new HashMap<>();
	}

	public static <T> Set<T> toSet(T[] array) {
		return array == null ? new HashSet<>() : new HashSet<>(Arrays.asList(array));
	}

	/** Cuts a collection or an array into chunks of at most size elements, in order. */
	@SuppressWarnings("rawtypes")
	public static List<List> split(Object collectionOrArray, int size) {
		List<Object> all = new ArrayList<>();
		if (collectionOrArray instanceof Collection) {
			all.addAll((Collection<?>) collectionOrArray);
		} else if (collectionOrArray != null) {
			for (int i = 0; i < Array.getLength(collectionOrArray); i++) {
				all.add(Array.get(collectionOrArray, i));
			}
		}
		List<List> chunks = new ArrayList<>();
		// With 5 elements and size 2, i takes 0, 2 and 4, giving [a, b], [c, d] and [e]; the last
		// chunk holds whatever is left.
		for (int i = 0; i < all.size(); i += size) {
			// Each chunk is copied, so it shares nothing with the working list.
			chunks.add(new ArrayList<>(all.subList(i, Math.min(all.size(), i + size))));
		}
		return chunks;
	}

	/** The first element of a collection or an array, or null when there is none. */
	public static Object getFirstElement(Object collectionOrArray) {
		if (isEmpty(collectionOrArray)) {
			return null;
		}
		if (collectionOrArray instanceof Collection) {
			// For a Set, "first" means whatever its iterator yields first.
			return ((Collection<?>) collectionOrArray).iterator().next();
		}
		return Array.get(collectionOrArray, 0);
	}

	/** A new empty collection of the given collection type: a list for List, a set for Set. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends Collection> T getDefaultImplementor(Class<?> collectionType) {
		// SortedSet is tested before Set because every SortedSet is a Set; the TreeSet needs
		// elements that are Comparable.
		if (SortedSet.class.isAssignableFrom(collectionType)) {
			return (T) new TreeSet();
		}
		if (Set.class.isAssignableFrom(collectionType)) {
			// LinkedHashSet keeps insertion order.
			return (T) new LinkedHashSet();
		}
		// Every other type, such as List or Collection, gets an ArrayList.
		return (T) new ArrayList();
	}

	public static <T> List<T> createIfNull(List<T> list, int initialCapacity) {
		return list != null ? list : new ArrayList<>(initialCapacity);
	}

}
