/*
 * One shared instance with no state turns each query row into a new LinkedCaseInsensitiveMap keyed
 * by alias; readResolve makes deserialisation return that same instance.
 */
package bralabex.data.jpa.support;

import java.util.Map;

import org.hibernate.transform.AliasedTupleSubsetResultTransformer;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * Turns each row into a map from column alias to value, in select order, whose keys are matched
 * case-insensitively ("CODE" and "code" are the same key).
 */
public class AliasToLckMapResultTransformer extends AliasedTupleSubsetResultTransformer {
	private static final long serialVersionUID = 1L;

	public static final AliasToLckMapResultTransformer INSTANCE = new AliasToLckMapResultTransformer();

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		// The map is sized by the column count, and columns with a null alias are dropped: a row
		// of three values with one unaliased column gives a map of two entries.
		Map<String, Object> row = new LinkedCaseInsensitiveMap<>(tuple.length);
		for (int i = 0; i < tuple.length; i++) {
			if (aliases[i] != null) {
				row.put(aliases[i], tuple[i]);
			}
		}
		return row;
	}

	@Override
	public boolean isTransformedValueATupleElement(String[] aliases, int tupleLength) {
		// False tells Hibernate that the result is never one of the row's own values but always a
		// new map.
		return false;
	}

	private Object readResolve() {
		return INSTANCE;
	}
}
