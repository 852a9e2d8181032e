/*
 * Builds an EXISTS or NOT EXISTS subquery attached to a parent QueryHelper, selecting the id of
 * its own root entity. For a one-to-many, the root is the mapping's target class. The constructor
 * then adds a condition tying the child's mappedBy property to the owner path in the parent. When
 * the filter is on and the child is SoftDeletable, it also adds deleted = false. buildPredicate
 * turns the whole into a predicate for the parent.
 */
package bralabex.data.jpa.support;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Subquery;

import bralabex.data.domain.SoftDeletable;
import bralabex.data.domain.support.OneToManyInfo;

public class ExistsSubqueryHelper<ROOT> extends SubqueryHelper<ROOT, String> {

	public static final String PREFIX = "exists_subquery_";
	
	/**
	 * Null for a plain subquery; isOneToMany tests exactly this.
	 */
	private OneToManyInfo oneToManyInfo;
	/**
	 * 如果{@link #oneToManyInfo#getTargetEntityClass()} instanceof SoftDeletable<br/>
	 * 那么此isDeletedFilterEnabled true的情况下，必须要过滤掉:deleted=true<br/>
	 */
	private Boolean isDeletedFilterEnabled;

	public ExistsSubqueryHelper(QueryHelper<?, ?> parentQueryHelper, String key, Subquery<String> subquery, Class<ROOT> rootEntityClass) {
		super(parentQueryHelper, key, subquery, rootEntityClass, String.class);
		/**
		 * for EXISTS subquery, always return the ROOT id.
		 */
		select(getPath("id", String.class));
	}
	
	public ExistsSubqueryHelper(QueryHelper<?, ?> parentQueryHelper, String key, Subquery<String> subquery, OneToManyInfo oneToManyInfo) {
		this(parentQueryHelper, key, subquery, oneToManyInfo, null);
	}
	
	public ExistsSubqueryHelper(QueryHelper<?, ?> parentQueryHelper, String key, Subquery<String> subquery, OneToManyInfo oneToManyInfo, Boolean isDeletedFilterEnabled) {
		// The subquery's root is the target entity of the one-to-many mapping.
		this(parentQueryHelper, key, subquery, (Class<ROOT>) oneToManyInfo.getTargetEntityClass());
		this.oneToManyInfo = oneToManyInfo;
		this.isDeletedFilterEnabled = isDeletedFilterEnabled;
		
		// Join condition child.<mappedBy> = owner path taken from the parent query. isAvailable
		// counts it as one of the builders.
		getPredicateBuilders().add(
				new SimplePredicateBuilder(oneToManyInfo.getAnnotation().mappedBy(), SimplePredicateBuilder.Op.EQ, getJoinPath(oneToManyInfo)));
		
		// Only Boolean.TRUE enables the filter. Null, which the four-argument constructor passes,
		// and FALSE leave deleted rows in.
		if (Boolean.TRUE.equals(isDeletedFilterEnabled)) {		
			if (SoftDeletable.class.isAssignableFrom(oneToManyInfo.getTargetEntityClass())) {
				getPredicateBuilders().add(
						new SimplePredicateBuilder("deleted", SimplePredicateBuilder.Op.EQ, Boolean.FALSE));
			}	
		}
	}
	
	/**
	 * Return the No.n-1 child as the join path(the last of child is the own OneToMany mapping) <br/>
	 * e.g:<br/>
	 * <code>order<-orderItems<-orderBonusRules</code><br/>
	 * subqueryHelper for OrderBonusRule <br/>
	 * joinPath is OrderItem <br/>
	 * 
	 * @param oneToManyInfo
	 * @return
	 */
	private Path<?> getJoinPath(OneToManyInfo oneToManyInfo) {
		// Walks every segment but the last from the parent root, e.g.
		// ["orderItems","orderBonusRules"] yields root.get("orderItems"). A single segment returns
		// the parent root itself.
		String[] segments = oneToManyInfo.getPath().getSegments();
		Path<?> current = parentQueryHelper.getRoot();
		Path<?> next = null;
		for (int i = 0; i < segments.length - 1; i++) {
			next = current.get(segments[i]);
			current = next;
		}
		return current;
	}
	
	public boolean isOneToMany() {
		if (this.oneToManyInfo != null)
			return true;
		else
			return false;
	}
	
	public OneToManyInfo getOneToManyInfo() {
		return oneToManyInfo;
	}
	
	/**
	 * 对于one-to-many，除关联条件外必须要存在额外条件<br/>
	 */
	@Override
	public boolean isAvailable() {
		if (isOneToMany()) {
			// The join condition alone would match any owner with at least one child, so more than
			// one builder is required.
			if (getPredicateBuilders().size() > 1)
				return true;
			else
				return false;
		}
		
		return true;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public SubqueryHelper<ROOT, String> copySubqueryFor(QueryHelper<?, ?> otherRootQueryHelper) {	
		ExistsSubqueryHelper<ROOT> existsCopy = null;
		// The copy is rebuilt against the other parent with a new subquery, so its join condition
		// points at that parent's root. Negation is set before the builders are shallow-copied.
		if (isOneToMany()) {
			existsCopy = new ExistsSubqueryHelper<>(
					otherRootQueryHelper, key, jSubquery(String.class), 
					oneToManyInfo, isDeletedFilterEnabled);
		} else {
			existsCopy = new ExistsSubqueryHelper<>(
					otherRootQueryHelper, key, jSubquery(String.class), rootEntityClass);
		}
		
		getPredicateBuilders().shallowCopyTo(existsCopy, 
				existsCopy.setNegation(this.negation).getPredicateBuilders());
		
		return existsCopy;
	}
	
	@Override
	public Predicate buildPredicate() {
		CriteriaBuilder cb = parentQueryHelper.getBuilder();
		Predicate expression = cb.exists(subquery);
		return this.negation ? cb.not(expression) : expression;
	}

}
