/*
 * Base type for deferred predicates. A builder is built against a QueryHelper only when the query
 * is assembled, and shallowCopy rebinds a builder tree for another helper. The static helpers wrap
 * several builders in a JunctionPredicateBuilder, and junctBuild builds the result at once. FALSE
 * and TRUE are constant builders that compare two literals.
 */
package bralabex.data.jpa.support;

import java.util.List;

import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Predicate.BooleanOperator;

import bralabex.core.util.ZCollectionUtils;

public abstract class PredicateBuilder {

	/**
	 * Shared empty array that JunctionPredicateBuilder checks by identity in shallowCopy.
	 */
	public static final PredicateBuilder[] EMPTY = new PredicateBuilder[0];

	public static final PredicateBuilder FALSE = new PredicateBuilder() {
		@Override
		public Predicate build(QueryHelper<?, ?> helper) {
			// Compares literal 1 with literal 2, so the rendered condition never holds for any
			// row.
			return helper.getBuilder().equal(helper.getBuilder().literal(1), helper.getBuilder().literal(2));
		}
		@Override
		public PredicateBuilder shallowCopy(QueryHelper<?, ?> queryHelper) {
			return this;
		}
	};

	public static final PredicateBuilder TRUE = new PredicateBuilder() {
		@Override
		public Predicate build(QueryHelper<?, ?> helper) {
			// Compares literal 2 with itself, so the condition holds for every row.
			return helper.getBuilder().equal(helper.getBuilder().literal(2), helper.getBuilder().literal(2));
		}
		@Override
		public PredicateBuilder shallowCopy(QueryHelper<?, ?> queryHelper) {
			return this;
		}
	};

	//-	PUBLIC METHODS

	//---------------------------------------------------------------------------------------------------
	public abstract Predicate build(QueryHelper<?, ?> helper);

	//---------------------------------------------------------------------------------------------------
	public abstract PredicateBuilder shallowCopy(QueryHelper<?, ?> queryHelper);

	//---------------------------------------------------------------------------------------------------
	public static PredicateBuilder junct(BooleanOperator booleanOperator, PredicateBuilder ... pbs) {
		// One builder is returned as is, with no junction around it; a null array yields a
		// junction over EMPTY, which builds the neutral constant.
		if (pbs != null && pbs.length == 1) {
			return pbs[0];
		}
		return new JunctionPredicateBuilder(booleanOperator, pbs);
	}

	//---------------------------------------------------------------------------------------------------
	public static PredicateBuilder and(PredicateBuilder ... predicateBuilders) {
		return junct(BooleanOperator.AND, predicateBuilders);
	}

	//---------------------------------------------------------------------------------------------------
	public static PredicateBuilder and(List<PredicateBuilder> predicateBuilders) {
		// The list is copied to an array, so later changes to the list do not affect the returned
		// builder.
		return junct(BooleanOperator.AND, predicateBuilders.toArray(new PredicateBuilder[predicateBuilders.size()]));
	}

	//---------------------------------------------------------------------------------------------------
	public static PredicateBuilder or(PredicateBuilder ... predicateBuilders) {
		return junct(BooleanOperator.OR, predicateBuilders);
	}

	//---------------------------------------------------------------------------------------------------
	public static PredicateBuilder or(List<PredicateBuilder> predicateBuilders) {
		return junct(BooleanOperator.OR, predicateBuilders.toArray(new PredicateBuilder[predicateBuilders.size()]));
	}

	//---------------------------------------------------------------------------------------------------
	public static Predicate junctBuild(QueryHelper<?, ?> helper, BooleanOperator booleanOperator, PredicateBuilder ... pbs) {
		// Null or empty input builds conjunction() for AND and disjunction() for OR without making
		// a junction object.
		if (ZCollectionUtils.isEmpty(pbs)) {
			return booleanOperator.equals(BooleanOperator.AND) ? helper.getBuilder().conjunction() : helper.getBuilder().disjunction();
		}
		return new JunctionPredicateBuilder(booleanOperator, pbs).build(helper);
	}

	//---------------------------------------------------------------------------------------------------
	public static Predicate junctBuild(QueryHelper<?, ?> helper, BooleanOperator booleanOperator, List<PredicateBuilder> pbs) {
		// A null list is passed on as a null array so the empty case above handles it.
		return junctBuild(helper, booleanOperator, pbs != null ? pbs.toArray(new PredicateBuilder[pbs.size()]) : null);
	}

}
