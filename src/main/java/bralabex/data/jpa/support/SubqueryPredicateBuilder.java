/*
 * A predicate builder that adds a whole subquery to a query as one predicate. build ANDs the
 * subquery helper's own collected predicates into the subquery's where clause, then asks the
 * helper to turn itself into a predicate. It returns null when the helper reports it is
 * unavailable. shallowCopy rebuilds the subquery under the new query helper instead of sharing it.
 */
package bralabex.data.jpa.support;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;

public class SubqueryPredicateBuilder extends PredicateBuilder {

	private final SubqueryHelper<?, ?> subqueryHelper;

	public SubqueryPredicateBuilder(SubqueryHelper<?, ?> subqueryHelper) {
		if (subqueryHelper == null) {
			throw new NullPointerException("[subqueryHelper] is required");
		}
		this.subqueryHelper = subqueryHelper;
	}

	@Override
	public Predicate build(QueryHelper<?, ?> helper) {
		// Each builder owns its helper, so the unchecked cast only widens the root type to call
		// where and junctPredicates.
		if (subqueryHelper.isAvailable()) {
			// each subqueryPredicateBuilder has its own subqueryHelper
			@SuppressWarnings("unchecked")
			SubqueryHelper<Object, ?> subqueryHelperAsObject = (SubqueryHelper<Object, ?>) subqueryHelper;
			return subqueryHelperAsObject
					.where(subqueryHelperAsObject
							.junctPredicates(Predicate.BooleanOperator.AND))
					.buildPredicate();
		} else {
			return null;
		}
	}

	@Override
	public PredicateBuilder shallowCopy(QueryHelper<?, ?> queryHelper) {
		return new SubqueryPredicateBuilder(subqueryHelper.copySubqueryFor(queryHelper));
	}

}
