/*
 * Ordered list of predicate builders for a query. It adds lookup of subquery builders by their
 * SubqueryHelper, so each subquery is added once while its builder is still in the list. The add
 * helpers skip null entries. removeSimpleOne takes out one simple condition by operand and
 * operator, and shallowCopyTo copies the builders into another list for another query helper.
 */
package bralabex.data.jpa.support;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class PredicateBuilderList extends LinkedList<PredicateBuilder> {

	/**
	 * Created on the first putIfAbsent call. A mapping counts only while its builder is still an
	 * element of this list.
	 */
	private Map<SubqueryHelper, SubqueryPredicateBuilder> subqueryPBuilderMap = null;

	//-	CONSTRUCTORS

	//---------------------------------------------------------------------------------------------------
	public PredicateBuilderList() {
	}

	//-	PUBLIC METHODS

	//---------------------------------------------------------------------------------------------------
	public SubqueryPredicateBuilder putIfAbsent(SubqueryHelper<?, ?> subqueryHelper) {
		SubqueryPredicateBuilder subqueryPBuilder = null;
		if (subqueryPBuilderMap == null) {
			subqueryPBuilderMap = new HashMap<SubqueryHelper, SubqueryPredicateBuilder>(4);
		} else {
			subqueryPBuilder = subqueryPBuilderMap.get(subqueryHelper);
		}
		// contains scans the whole linked list, so each lookup takes time that grows with the list
		// size.
		if (subqueryPBuilder == null || !contains(subqueryPBuilder)) {
			subqueryPBuilder = new SubqueryPredicateBuilder(subqueryHelper);
			// The map is written only here. Methods such as clear, remove and reset change the
			// list but leave the map as it is, so a mapped builder no longer in the list is
			// replaced.
			add(subqueryPBuilder);
			subqueryPBuilderMap.put(subqueryHelper, subqueryPBuilder);
		}
		return subqueryPBuilder;
	}

	//---------------------------------------------------------------------------------------------------
	public boolean containsSubquery(SubqueryHelper<?, ?> subqueryHelper) {
		// All three checks are needed because a mapped builder may have been removed from the list
		// after it was mapped.
		if (subqueryPBuilderMap != null && subqueryPBuilderMap.containsKey(subqueryHelper) && contains(subqueryPBuilderMap.get(subqueryHelper))) {
			return true;
		}
		return false;
	}

	//---------------------------------------------------------------------------------------------------
	public SimplePredicateBuilder removeSimpleOne(Object x, SimplePredicateBuilder.Op op) {
		SimplePredicateBuilder target = null;
		Iterator<PredicateBuilder> it = iterator();
		while (it.hasNext()) {
			PredicateBuilder pb = it.next();
			if (!(pb instanceof SimplePredicateBuilder)) {
				continue;
			}
			SimplePredicateBuilder spb = (SimplePredicateBuilder) pb;
			if (x.equals(spb.getX())) {
				if (op.equals(spb.getOp())) {
					target = spb;
					it.remove();
					break;
				}
			}
		}
		return target;
	}

	//---------------------------------------------------------------------------------------------------
	public PredicateBuilderList addOne(PredicateBuilder pb) {
		if (pb != null) {
			add(pb);
		}
		return this;
	}

	//---------------------------------------------------------------------------------------------------
	public PredicateBuilderList addSome(PredicateBuilder ... pbs) {
		if (pbs != null) {
			for (PredicateBuilder pb : pbs) {
				if (pb != null) {
					add(pb);
				}
			}
			return this;
		}
		return this;
	}

	//---------------------------------------------------------------------------------------------------
	public PredicateBuilderList reset(PredicateBuilderList list) {
		// The contents of list replace this list's elements, but the subquery map is left as it
		// was.
		clear(); addAll(list); return this;
	}

	//---------------------------------------------------------------------------------------------------
	public void shallowCopyTo(QueryHelper<?, ?> queryHelper, PredicateBuilderList target) {
		for (PredicateBuilder pb : this) {
			if (pb != null) {
				target.add(pb.shallowCopy(queryHelper));
			}
		}
	}

}
