/*
 * Wraps a JPA criteria Subquery as a QueryHelper rooted at that subquery, and takes its
 * CriteriaBuilder from the parent helper it is given. select and where write directly into the
 * wrapped subquery and return this for chaining. buildPredicate turns the helper into one
 * predicate for the parent query through a SelfPredicateBuilder, which must be set before the
 * call. Subclasses decide through isAvailable whether the subquery takes part, and through
 * copySubqueryFor how it is rebuilt under another root query helper.
 */
package bralabex.data.jpa.support;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Subquery;

/**
 * Helper to encapulate jpa subquery.
 *
 * @param <QRoot>
 *            type of subquery root entity
 * @param <QResult>
 *            type of subquery expr result
 */
public abstract class SubqueryHelper<QRoot, QResult> extends QueryHelper<QRoot, QResult> {

	protected QueryHelper<?, ?> parentQueryHelper;

	protected Class<QResult> resultClass;

	protected Subquery<QResult> subquery;

	/**
	 * Only stored, returned and carried into copies here; this class applies no negation itself.
	 */
	protected boolean negation;

	/**
	 * Final, so a copy keeps the key only by passing it to its own constructor.
	 */
	protected final String key;

	/**
	 * Defaults to true.
	 */
	protected boolean conjunctToParentQuery = true;

	protected SelfPredicateBuilder<QRoot, QResult> selfPredicateBuilder;

	public SubqueryHelper(QueryHelper<?, ?> parentQueryHelper, String key,
			Subquery<QResult> subquery, Class<QRoot> rootEntityClass,
			Class<QResult> resultClass) {
		// The subquery doubles as the criteria query of the inherited QueryHelper, so predicates
		// gathered by that helper are rooted in the subquery.
		super(parentQueryHelper.getBuilder(), subquery, rootEntityClass);
		this.parentQueryHelper = parentQueryHelper;
		this.subquery = subquery;
		this.key = key;
		this.resultClass = resultClass;
	}

	public String getKey() {
		return key;
	}

	public Class<QResult> getResultClass() {
		return resultClass;
	}

	public boolean isNegation() {
		return negation;
	}

	public SubqueryHelper<QRoot, QResult> setNegation(boolean negation) {
		this.negation = negation;
		return this;
	}

	public boolean getConjunctToParentQuery() {
		return conjunctToParentQuery;
	}

	public void setConjunctToParentQuery(boolean conjunctToParentQuery) {
		this.conjunctToParentQuery = conjunctToParentQuery;
	}

	public Subquery<QResult> getSubquery() {
		return subquery;
	}

	public QueryHelper<?, ?> getParentQueryHelper() {
		return parentQueryHelper;
	}

	public void setSelfPredicateBuilder(
			SelfPredicateBuilder<QRoot, QResult> selfPredicateBuilder) {
		this.selfPredicateBuilder = selfPredicateBuilder;
	}

	public SubqueryHelper<QRoot, QResult> select(Expression<QResult> expression) {
		this.subquery.select(expression);
		return this;
	}

	public SubqueryHelper<QRoot, QResult> where(Predicate... restrictions) {
		// Subquery.where replaces any restrictions set before, so the last where call wins.
		this.subquery.where(restrictions);
		return this;
	}

	public SubqueryHelper<QRoot, QResult> where(Expression<Boolean> restriction) {
		this.subquery.where(restriction);
		return this;
	}

	public Predicate buildPredicate() {
		if (selfPredicateBuilder != null) {
			return selfPredicateBuilder.build(this);
		}
		// Without a self predicate builder there is no way to join the subquery into the parent
		// query, so the call fails.
		throw new IllegalStateException(
				"[selfPredicateBuilder] is not specified yet. can not build predicate");
	}

	public abstract boolean isAvailable();

	public abstract SubqueryHelper<QRoot, QResult> copySubqueryFor(
			QueryHelper<?, ?> otherRootQueryHelper);

	/**
	 * Strategy that receives the configured helper and builds the predicate standing for the
	 * subquery, such as an exists or in test.
	 */
	public interface SelfPredicateBuilder<QRoot, QResult> {

		public Predicate build(SubqueryHelper<QRoot, QResult> helper);

	}

}
