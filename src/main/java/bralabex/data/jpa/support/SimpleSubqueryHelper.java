package bralabex.data.jpa.support;

import javax.persistence.criteria.Subquery;

public class SimpleSubqueryHelper<QRoot, QResult>
		extends SubqueryHelper<QRoot, QResult> {

	public SimpleSubqueryHelper(QueryHelper<?, ?> parentQueryHelper, String key,
			Subquery<QResult> subquery, Class<QRoot> rootEntityClass,
			Class<QResult> resultClass) {
		super(parentQueryHelper, key, subquery, rootEntityClass, resultClass);
	}

	@Override
	public boolean isAvailable() {
		// Always true, so a SubqueryPredicateBuilder over this helper never returns null.
		return true;
	}

	@Override
	public SubqueryHelper<QRoot, QResult> copySubqueryFor(
			QueryHelper<?, ?> otherRootQueryHelper) {
		// Key, root and result class, negation, conjunctToParentQuery, the self predicate builder
		// and the predicate builders carry over to the new subquery.
		SimpleSubqueryHelper<QRoot, QResult> copy = new SimpleSubqueryHelper<>(otherRootQueryHelper, key,
				otherRootQueryHelper.jSubquery(resultClass), rootEntityClass, resultClass);
		copy.setSelfPredicateBuilder(selfPredicateBuilder);
		copy.setConjunctToParentQuery(conjunctToParentQuery);
		getPredicateBuilders().shallowCopyTo(copy, copy.setNegation(negation).getPredicateBuilders());
		return copy;
	}

}
