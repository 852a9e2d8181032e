package bralabex.data.jpa.support;

import javax.persistence.criteria.Subquery;

public class SimpleSubqueryHelper<QRooT, QResult>
		extends SubqueryHelper<QRooT, QResult> {

	public SimpleSubqueryHelper(QueryHelper<?, ?> parentQueryHelper, String key,
			Subquery<QResult> subquery, Class<QRooT> rootEntityClass,
			Class<QResult> resultClass) {
		super(parentQueryHelper, key, subquery, rootEntityClass, resultClass);
	}

	@Override
	public boolean isAvailable() {
		// Always true, so a SubqueryPredicateBuilder over this helper never returns null.
		return true;
	}

	@Override
	public SubqueryHelper<QRooT, QResult> copySubqueryFor(
			QueryHelper<?, ?> otherRootQueryHelper) {
		// Only key, root class and result class carry over to the new subquery. Negation,
		// conjunctToParentQuery and the self predicate builder start from their defaults.
		return new SimpleSubqueryHelper<>(otherRootQueryHelper, key,
				otherRootQueryHelper.jSubquery(resultClass), rootEntityClass, resultClass);
	}

}
