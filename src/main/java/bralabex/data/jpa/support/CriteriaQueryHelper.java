/*
 * Fluent wrapper that builds one JPA CriteriaQuery on fields inherited from QueryHelper (root,
 * criteriaBuilder, abstractQuery) and runs it through a cached TypedQuery. Callers set select,
 * where and orderBy on the CriteriaQuery first. Paging and the result methods then go through
 * getQueryToExec, which creates the TypedQuery on first use. countRoot and the sum helpers only
 * build selection expressions, which are passed to select before getSingleResult.
 */
package bralabex.data.jpa.support;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;
import javax.persistence.metamodel.EntityType;

import org.hibernate.query.Query;
import org.springframework.data.domain.PageRequest;

import bralabex.data.jpa.CommonDao;
import bralabex.data.util.Pagination;

/**
 * Criteria Query Helper，提供常用查询帮助，例如：sum、count
 * 
 * @param <QRoot>
 * @param <QResult>
 */
public class CriteriaQueryHelper<QRoot, QResult> extends QueryHelper<QRoot, QResult> {
	
	protected EntityManager em;
	protected CriteriaQuery<QResult> criteriaQuery;
	/**
	 * Created on demand by getQueryToExec and reset to null by init.
	 */
	protected TypedQuery<QResult> typedQuery;
	protected Class<QResult> resultClass;

	public CriteriaQueryHelper(CommonDao dao, Class<QRoot> rootEntityClass, Class<QResult> resultClass) {
		this(dao.getEntityManager(), rootEntityClass, resultClass);
	}
	
	public CriteriaQueryHelper(EntityManager em, Class<QRoot> rootEntityClass, Class<QResult> resultClass) {
		this.em = em;
		this.rootEntityClass = rootEntityClass;
		this.resultClass = resultClass;
		// Runs in the constructor, so the criteria query exists before any builder method is
		// called.
		init();
	}
	
	public Class<QResult> getResultClass() {
		return resultClass;
	}
	
	@Override
	protected void init() {
		this.criteriaBuilder = em.getCriteriaBuilder();
		this.criteriaQuery = criteriaBuilder.createQuery(resultClass);
		this.abstractQuery = criteriaQuery;
		// Cleared so that, after a re-init, the next getQueryToExec builds from the new
		// CriteriaQuery instead of returning the old query.
		this.typedQuery = null;
		
		super.init();
	}
	
	public TypedQuery<QResult> getQueryToExec() {
		// Created once and cached, so paging set on it carries over to getResultList and
		// getSingleResult. Finish select, where and orderBy before the first call, because the
		// TypedQuery is compiled from the criteria as they stand at that moment.
		if (typedQuery == null) {
			typedQuery = em.createQuery(criteriaQuery);
		}
		return typedQuery;
	}
	
	public Query getHibernateQuery() {
		// Unwraps the same cached query, so paging set through either view applies to both.
		return getQueryToExec().unwrap(Query.class);
	}
	
	public EntityType<?> getEntityType(Class<?> entityClass) {
		// JPA's Metamodel.entity throws IllegalArgumentException when the class is not a managed
		// entity.
		return em.getMetamodel().entity(entityClass);
	}
	
	public EntityType<QRoot> getRootEntityType() {
		return em.getMetamodel().entity(rootEntityClass);
	}

	public CriteriaQuery<QResult> getCriteriaQuery() {
		return criteriaQuery;
	}
	
	public CriteriaQueryHelper<QRoot, QResult> select(Selection<? extends QResult> selection) {
		criteriaQuery.select(selection);
		return this;
	}
	
	public CriteriaQueryHelper<QRoot, QResult> selectRoot() {
		// Guards the unchecked cast below: the root yields QRoot instances, so selecting it is
		// valid only when results are QRoot too. For example, an Order root with Long results
		// throws here.
		if (!rootEntityClass.equals(resultClass)) {
            throw new UnsupportedOperationException(
                String.format("rootEntityClass must equal resultClass, but now [%s] <> [%s]", 
                    rootEntityClass.getName(), 
                    resultClass.getName()));
		}
		
		criteriaQuery.select((Selection<? extends QResult>) root);
		return this;
	}
	
	/**
	 * @param fieldsToSelect
	 * @return
	 * @see {@link #multiselect(String[], boolean)}
	 */
	public CriteriaQueryHelper<QRoot, QResult> multiselect(String[] fieldsToSelect) {
		return multiselect(fieldsToSelect, false);
	}
	
	/**
	 * 如果不需要查询整个对象，而是查询几个指定字段，则必须用到这个方法 <br/>
	 * 
	 * @param fieldsToSelect      字段路径，例如：<br>
     *                          <code>order.userId</code><br>
     *                          <code>order.user.userId</code><br>
	 * @param createAlias
	 *            true-自动给每个字段增加Alias（即字段路径本身，如user.displayName as "user.displayName"）<br>
	 *            false-不需要Alias<br>
	 * @return
	 */
	public CriteriaQueryHelper<QRoot, QResult> multiselect(String[] fieldsToSelect, boolean createAlias) {
		// Each dotted path, e.g. "order.user.userId", is resolved by getPath from the root. With
		// createAlias the alias is that same string, so a Tuple result can be read with
		// tuple.get("order.user.userId").
		Selection[] selections = new Selection[fieldsToSelect.length];
		for (int i = 0; i < fieldsToSelect.length ; i++) {
			Selection s = getPath(fieldsToSelect[i]);
			if (createAlias) {
				s.alias(fieldsToSelect[i]);
			}
			selections[i] = s;
		}
		return multiselect(selections);
	}

	public CriteriaQueryHelper<QRoot, QResult> multiselect(List<Selection<?>> selections) {
		// JPA multiselect replaces any earlier selection; resultClass decides whether the items
		// form a Tuple, an Object[] or a constructor call.
		criteriaQuery.multiselect(selections);
		return this;
	}

	public CriteriaQueryHelper<QRoot, QResult> multiselect(Selection<?>... selections) {
		criteriaQuery.multiselect(selections);
		return this;
	}
	
	/**
	 * 对当前表进行Count，相当于SQL的 Count(*)
	 * 
	 * @return
	 * @see {@link #countRoot(boolean)}
	 * @see {@link #getSingleResult()}
	 */
	public Selection<?> countRoot() {
		return countRoot(false);
	}

	/**
	 * 对当前表进行Count，相当于SQL的 Count(*)<br/>
	 * 
	 * @param distinct
	 *            true-相当于SQL的 Count(distinct *)，false-相当于SQL的 Count(*)
	 * @return
	 * @see {@link #getSingleResult()}
	 */
	public Selection<?> countRoot(boolean distinct) {
		// count and countDistinct both yield Expression<Long>, so this selection fits a helper
		// created with Long as resultClass.
		return distinct ? criteriaBuilder.countDistinct(root) : criteriaBuilder.count(root);
	}

	/**
	 * 单一表达式的Sum
	 * 
	 * @param field
	 * @param fieldType
	 * @return
	 */
	public <N extends Number> Selection<?> sumField(String field, Class<N> fieldType) {
		return criteriaBuilder.sum(this.<N> getPath(field, fieldType));
	}

	/**
	 * 联合表达式的Sum<br/>
	 * 注意：由于是相加，所以要求fields中的所有字段格式均相同
	 * 
	 * @param fields
	 * @param fieldType
	 * @return
	 */
	public <N extends Number> Selection<?> sumFields(String[] fields, Class<N> fieldType) {
		// Empty input is rejected; a single field skips the addition and delegates to sumField.
		if (fields == null || fields.length == 0)
			throw new IllegalArgumentException("[fields] can not be empty");
		else if (fields.length == 1)
			return sumField(fields[0], fieldType);
		else {
			// For {"price","tax","fee"} this builds (price + tax) + fee row by row and then wraps
			// it in the aggregate, i.e. SQL sum(price + tax + fee).
			Expression<N> sumAll = this.<N> getPath(fields[0], fieldType);
			for (int i = 1; i < fields.length; i++) {
				sumAll = criteriaBuilder.sum(sumAll, this.<N> getPath(fields[i], fieldType));
			}
			return criteriaBuilder.sum(sumAll);
		}
	}
	
	public CriteriaQueryHelper<QRoot, QResult> where(Predicate... restrictions) {
		// JPA where replaces any restrictions set earlier, so pass all predicates in one call;
		// orderBy below replaces earlier ordering the same way.
		this.criteriaQuery.where(restrictions);
		return this;
	}
	
	public CriteriaQueryHelper<QRoot, QResult> where(Expression<Boolean> restriction) {
		this.criteriaQuery.where(restriction);
		return this;
	}
	
	public CriteriaQueryHelper<QRoot, QResult> orderBy(Order... orders) {
		this.criteriaQuery.orderBy(orders);
		return this;
	}
	
	public CriteriaQueryHelper<QRoot, QResult> orderBy(List<Order> orders) {
		this.criteriaQuery.orderBy(orders);
		return this;
	}
	
	/**
	 * 设置分页查询参数<br/>
	 * <b>OUCH：</b>此方法要作用QueryToExec的分页上
	 * 
	 * @param firstResult
	 * @param maxResults
	 * @return
	 */
	public CriteriaQueryHelper<QRoot, QResult> paging(int firstResult, int maxResults) {
		// Applies to the cached TypedQuery, not the CriteriaQuery, and creates that query if
		// needed.
		getQueryToExec().setFirstResult(firstResult).setMaxResults(maxResults);
		return this;
	}
	
	public CriteriaQueryHelper<QRoot, QResult> paging(PageRequest pageRequest) {
		// The offset is page number times page size, e.g. page 2 of size 20 starts at row 40; the
		// long offset is narrowed to int.
		getQueryToExec().setFirstResult((int) pageRequest.getOffset()).setMaxResults(pageRequest.getPageSize());
		return this;
	}

	public CriteriaQueryHelper<QRoot, QResult> paging(Pagination pagination) {
		getQueryToExec().setFirstResult((int) pagination.getOffset()).setMaxResults(pagination.getLength());
		return this;
	}
	
	public List<QResult> getResultList() {
		return getQueryToExec().getResultList();
	}
	
	/**
	 * Helpful method to execute sql "sum(xxx)" or "count(xxx)"
	 * 
	 * @return
	 */
	public QResult getSingleResult() {
		// JPA throws NoResultException when no row matches and NonUniqueResultException when
		// several do; an aggregate such as count yields exactly one row.
		return getQueryToExec().getSingleResult();
	}

}
