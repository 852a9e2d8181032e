/*
 * Combines child predicate builders with one boolean operator, AND or OR, into a single Predicate.
 * Children that are null or that build null are skipped. shallowCopy copies the child array only
 * when some child might need rebinding to another query helper.
 */
package bralabex.data.jpa.support;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Predicate.BooleanOperator;

import bralabex.core.util.ZCollectionUtils;

public class JunctionPredicateBuilder extends PredicateBuilder {

	private final BooleanOperator booleanOperator;

	private final PredicateBuilder[] predicateBuilders;

	//-	CONSTRUCTORS

	//---------------------------------------------------------------------------------------------------
	public JunctionPredicateBuilder(BooleanOperator booleanOperator, PredicateBuilder[] predicateBuilders) {
		this.booleanOperator = booleanOperator;
		this.predicateBuilders = predicateBuilders != null ? predicateBuilders : EMPTY;
	}

	//-	PUBLIC METHODS

	//---------------------------------------------------------------------------------------------------
	public PredicateBuilder[] getPredicateBuilders() {
		return predicateBuilders;
	}

	//-	INTERFACE - PredicateBuilder

	//---------------------------------------------------------------------------------------------------
	@Override
	public Predicate build(QueryHelper<?, ?> helper) {
		final boolean isAnd = booleanOperator.equals(BooleanOperator.AND);
		CriteriaBuilder cb = helper.getBuilder();
		// Starts from the neutral value (true for AND, false for OR). An empty array, or one
		// holding only nulls or builders that build null (an unavailable subquery), therefore
		// yields that constant.
		Predicate predicate = isAnd ? cb.conjunction() : cb.disjunction();
		// A single child is returned unwrapped, with no redundant and(true, x) around it.
		if (predicateBuilders.length == 1) {
			Predicate single = predicateBuilders[0].build(helper);
			return single != null ? single : predicate;
		}
		// The array is never null after the constructor, so this only catches length zero.
		if (ZCollectionUtils.isEmpty(predicateBuilders)) {
			return predicate;
		}
		for (PredicateBuilder pb : predicateBuilders) {
			Predicate built = pb != null ? pb.build(helper) : null;
			if (built != null) {
				// Each non-null result is folded onto the running predicate, so three children
				// give op(op(op(neutral, a), b), c).
				predicate = (
					isAnd ? cb.and(predicate, built) : cb.or(predicate, built)
				);
			}
		}
		return predicate;
	}

	//---------------------------------------------------------------------------------------------------
	@Override
	public PredicateBuilder shallowCopy(QueryHelper<?, ?> queryHelper) {
		// Identity check: only a null or EMPTY array reaches this shortcut.
		if (predicateBuilders == EMPTY) {
			return this;
		}
		boolean allAreSimple = true;
		for (PredicateBuilder pb : predicateBuilders) {
			// A null element fails instanceof, so arrays with nulls are always copied.
			if (!(pb instanceof SimplePredicateBuilder)) {
				allAreSimple = false;
				break;
			}
		}
		if (allAreSimple) {
			return this;
		}
		PredicateBuilder[] copy = new PredicateBuilder[predicateBuilders.length];
		for (int i = 0; i < predicateBuilders.length; i++) {
			// Nested junctions recurse through their own shallowCopy, and null slots stay null.
			copy[i] = predicateBuilders[i] != null ? predicateBuilders[i].shallowCopy(queryHelper) : null;
		}
		return new JunctionPredicateBuilder(booleanOperator, copy);
	}

}
