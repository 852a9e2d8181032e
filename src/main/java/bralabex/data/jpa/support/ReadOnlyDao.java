/*
 * Provides the CommonDao operations over an injected JPA EntityManager: entity lookups, JPQL and
 * native SQL queries, counts, and state handling such as detach, refresh, clear, flush and flush
 * mode. Every persist, merge, remove, update and batch-delete method throws
 * UnsupportedOperationException instead. JPQL queries pass through doCreateQuery and
 * setParameterValues, which bind positional parameters ?1..?n in array order. The property finders
 * and unique share setupFindByFieldsQuery, which turns null values into "is null" clauses. Id
 * lookups split long id lists into batches. Most methods dereference entityManager, so
 * setEntityManager must run before they are used.
 */
package bralabex.data.jpa.support;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Parameter;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.Metamodel;

import org.hibernate.Session;
import org.hibernate.jpa.spi.ParameterRegistration;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.util.WamUtils;
import bralabex.core.util.ZNumberUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.BtmAware;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.data.util.ZDataUtils;

public class ReadOnlyDao implements CommonDao, InitializingBean {

	/**
	 * Shared message for every write operation this class refuses.
	 */
	private static final String ERR_MSG = ReadOnlyDao.class.getSimpleName() + " does not support this operation";

	/**
	 * Id lists up to this size are fetched with one "in" query; longer lists are split into
	 * batches by doFindByIds.
	 */
	protected static final int MAX_PARAMS_IN_FILTER = 1000;

	@Autowired
	protected JpaProperties jpaProperties;

	/**
	 * Set by container injection through setEntityManager and used by every query and state
	 * method.
	 */
	protected EntityManager entityManager;

	public void afterPropertiesSet() throws Exception {

	}

	@Override
	public EntityManager getEntityManager() {
		return entityManager;
	}

	@Override
	public void close() {
		// Closes the shared EntityManager, so later calls on this DAO go to a closed manager.
		entityManager.close();
	}

	@Override
	public Metamodel getMetamodel() {
		return entityManager.getEntityManagerFactory().getMetamodel();
	}

	/**
	 * The container injects the EntityManager of the persistence unit named
	 * "entityManagerFactory".
	 */
	@PersistenceContext(unitName = "entityManagerFactory")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public Session getHibernateSession() {
		// getTableName relies on this to reach Hibernate's entity persister.
		return entityManager.unwrap(Session.class);
	}

	@Override
	public CommonDao clear() {
		// Detaches every managed entity and returns this so calls can be chained.
		entityManager.clear();
		return this;
	}

	@Override
	public void detach(Object singleOrMore) {
		// Accepts null (a no-op), a single UuidEntity, an array or a Collection. Any other type
		// throws, including an entity that is not a UuidEntity. Elements of arrays and collections
		// are not type-checked here.
		if (singleOrMore == null) {
			return;
		} else if (singleOrMore instanceof UuidEntity) {
			entityManager.detach(singleOrMore);
		} else if (singleOrMore instanceof Object[]) {
			for (Object entity : ((Object[]) singleOrMore)) {
				entityManager.detach(entity);
			}
		} else if (singleOrMore instanceof Collection) {
			for (Object entity : ((Collection<?>) singleOrMore)) {
				entityManager.detach(entity);
			}
		} else {
			throw new IllegalArgumentException("unsupported type : " + singleOrMore.getClass());
		}
	}

	@Deprecated
	public Class<?> getFirstConcreteEntityClass(Class<?> mappedEntityClass) {
		// Delegates to WamUtils.findConcreteClass.
		return WamUtils.findConcreteClass(mappedEntityClass);
	}

	@Override
	public CommonDao setCommitFlushMode() {
		// With COMMIT, pending changes are written at commit rather than before each query runs;
		// setAutoFlushMode restores AUTO.
		entityManager.setFlushMode(FlushModeType.COMMIT);
		return this;
	}

	@Override
	public CommonDao setAutoFlushMode() {
		entityManager.setFlushMode(FlushModeType.AUTO);
		return this;
	}

	@Override
	public void persist(Object entity) {
		// Each write operation below fails fast with ERR_MSG, so this DAO never issues inserts,
		// updates or deletes itself.
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public <T> T merge(T entity) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public <T> T mergeIfDetached(UuidEntity entity) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public <T> T persistOrMerge(T obj) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public List<?> persistOrMerge2(Collection<?> entities) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public Object[] persistOrMerge2(Object[] entities) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public void refresh(Object singleOrMore) {
		// Same dispatch as detach, except each entity's state is reloaded from the database.
		if (singleOrMore == null) {
			return;
		} else if (singleOrMore instanceof UuidEntity) {
			entityManager.refresh(singleOrMore);
		} else if (singleOrMore instanceof Object[]) {
			for (Object entity : ((Object[]) singleOrMore)) {
				entityManager.refresh(entity);
			}
		} else if (singleOrMore instanceof Collection) {
			for (Object entity : ((Collection<?>) singleOrMore)) {
				entityManager.refresh(entity);
			}
		} else {
			throw new IllegalArgumentException("unsupported type : " + singleOrMore.getClass());
		}
	}

	@Override
	public void remove(Object singleOrMore) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public int smartRemoveSelection(String qlString, Object... parameterValues) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public int removeSelection(String qlString, Object... parameterValues) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public <T> T smartRemove(T entity) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public List<?> smartRemove2(Collection<?> entities) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public int updateBySQL(String sql, Object... parameterValues) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public CommonDao flush() {
		// If the lookups below throw, these defaults leave txActive false, so the first check
		// reports that there is no transaction.
		boolean txActive = false;
		boolean txReadOnly = true;
		try {
			txActive = TransactionSynchronizationManager.isActualTransactionActive();
			txReadOnly = TransactionSynchronizationManager.isCurrentTransactionReadOnly();
		} catch (Exception e) {
		}
		// The missing-transaction case is checked before the read-only case.
		if (!txActive) {
			throw new IllegalStateException("can not flush without transaction");
		} else if (txReadOnly) {
			throw new IllegalStateException("can not flush within a readOnly transaction");
		}

		// This still writes changes made directly to managed entities, even though this DAO
		// refuses explicit writes.
		entityManager.flush();
		return this;
	}

	@Override
	public <T> int deleteAllInBatch(Class<T> entityClass) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public <T> int deleteInBatch(Object singleOrMore) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public <T> int deleteInBatchByIds(Class<?> entityClass, String[] ids) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	public <T> int update(String qlString, Object... parameterValues) {
		throw new UnsupportedOperationException(ERR_MSG);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T findIfDetached(UuidEntity entity) {
		// Fails with NullPointerException on null and IllegalArgumentException when the entity
		// reports isNew.
		if (entity == null) {
			throw new NullPointerException("[entity] can not be null");
		}
		if (entity.isNew()) {
			throw new IllegalArgumentException("entity can not be new");
		}

		// A detached entity is reloaded by its class as resolved through findOriginalClass and its
		// id, so the result is a managed instance, or null if the row no longer exists. An entity
		// that is already managed is returned unchanged.
		if (!entityManager.contains(entity)) {
			Class<?> entityClass = ZReflectionUtils.findOriginalClass(entity.getClass());
			return find(entityClass, entity.getId());
		}

		return (T) entity;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T find(Class<?> entityClass, Object id) {
		// EntityManager.find returns null when no row has this id.
		return (T) entityManager.find(entityClass, id);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T findByRealityId(Class<?> entityClass, String realityId) {
		// Fetching two rows is enough to detect a duplicate realityId without reading all matches.
		// Unlike the property finders, this query names the entity by its fully qualified class
		// name. The reality id is the btm of a BtmAware entity, else the id (UuidEntity#getRealityId).
		List<?> list = findFirstFew(2, String.format("from %s where %s = ?1", entityClass.getName(),
				BtmAware.class.isAssignableFrom(entityClass) ? BtmAware.BTM : UuidEntity.ID), realityId);
		// Two rows mean the realityId is not unique, so an exception is thrown; zero rows give
		// null.
		int size = list.size();
		if (size > 1) {
			throw new NonUniqueResultException("more than one " + entityClass.getSimpleName() + " with realityId : "
					+ realityId);
		}
		return size > 0 ? (T) list.get(0) : null;
	}

	@Override
	public String getTableName(Class<?> entityClass) {
		// The table name comes from Hibernate's entity persister for this class.
		return ZDataUtils.getEntityPersister(getHibernateSession(), entityClass).getTableName();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T findFirstByProperty(Class<?> entityClass, String fieldName, Object fieldValue) {
		StringBuilder sb = ZStringUtils.sb(64);
		// The entity is named by its simple class name, and fieldName is spliced into the query
		// text. A null fieldValue is bound as ?1 rather than turned into an "is null" clause as
		// setupFindByFieldsQuery does.
		sb.append("from ").append(entityClass.getSimpleName()).append(" where ").append(fieldName).append(" = ?1");
		List<?> list = findFirstFew(1, sb.toString(), fieldValue);
		return list.isEmpty() ? null : (T) list.get((0));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T findFirstByProperties(Class<?> entityClass, String[] fieldNames, Object[] fieldValues) {
		// queryInfo holds the query text and the compacted parameters, and the parameters replace
		// the caller's values.
		Object queryInfo[] = setupFindByFieldsQuery(entityClass, null, fieldNames, fieldValues);
		String ql = (String) queryInfo[0];
		fieldValues = (Object[]) queryInfo[1];

		List<?> list = findFirstFew(1, ql, fieldValues);
		return list.isEmpty() ? null : (T) list.get((0));
	}

	/**
	 * Builds a query that matches all fieldNames against fieldValues and returns it with the
	 * non-null values. For example, names {a,b,c}, values {1,null,3} and a null selectWhat on Foo
	 * give " from Foo where a = ?1 and b is null  and c = ?2" with params {1,3}.
	 */
	private Object[] setupFindByFieldsQuery(Class<?> entityClass, String selectWhat, String[] fieldNames,
			Object[] fieldValues) {
		// Both arrays must be non-null, non-empty and of equal length.
		if (fieldNames == null || fieldNames.length == 0 || fieldValues == null || fieldValues.length == 0) {
			throw new IllegalArgumentException("both [fieldNames] and [fieldValues] must be specified");
		}
		if (fieldNames.length != fieldValues.length) {
			throw new IllegalArgumentException("the length of [fieldNames] must equal "
					+ "the length of [fieldValues]");
		}

		int nullValueCount = 0;
		for (int i = 0; i < fieldValues.length; i++) {
			if (fieldValues[i] == null) {
				nullValueCount++;
			}
		}

		// null values become "is null" conditions and are left out of the bound parameters
		Object actualParams[] = fieldValues;
		// If some values are null, the non-null ones are copied in order. If every value is null,
		// the params are null and setParameterValues then binds nothing.
		if (nullValueCount > 0) {
			if (nullValueCount != fieldValues.length) {
				actualParams = new Object[fieldValues.length - nullValueCount];
				for (int i = 0, j = 0; i < fieldValues.length; i++) {
					if (fieldValues[i] != null) {
						actualParams[j++] = fieldValues[i];
					}
				}
			} else {
				actualParams = null;
			}
		}

		// The initial capacity is only a size estimate; the builder grows as needed.
		StringBuilder ql = new StringBuilder(32 + fieldNames.length * 10);

		// With no selectWhat the text starts with " from", which selects the entity itself.
		if (selectWhat != null) {
			ql.append("select ").append(selectWhat);
		}
		ql.append(" from ").append(entityClass.getSimpleName()).append(" where ");

		// paramIdx advances only for non-null values, so ?k always refers to the k-th entry of
		// actualParams.
		for (int i = 0, paramIdx = 1; i < fieldNames.length; i++) {
			if (i > 0) {
				ql.append(" and ");
			}
			if (fieldValues[i] == null) {
				ql.append(fieldNames[i]).append(" is null ");
				continue;
			}
			ql.append(fieldNames[i]).append(" = ").append("?")
					.append(paramIdx++);
		}

		return new Object[] { ql.toString(), actualParams };
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Class<T> resultClass, String qlString, Object... parameterValues) {
		TypedQuery<T> typedQuery = createQuery(resultClass, qlString,
				parameterValues);
		// With maxResults 1 the protected findFirstFew returns the first element or null instead
		// of a list.
		return (T) findFirstFew(typedQuery, 1);
	}

	@Override
	public <T> List<T> findFirstFew(int maxResult, Class<T> resultClass, String qlString, Object... parameterValues) {
		TypedQuery<T> typedQuery = createQuery(resultClass, qlString,
				parameterValues);
		// Rows are read from the first one onwards, capped at maxResult.
		return typedQuery.setFirstResult(0).setMaxResults(maxResult).getResultList();

	}

	@Override
	public List<?> findFirstFew(int maxResult, String qlString, Object... parameterValues) {
		return createQuery(qlString, parameterValues).setFirstResult(0).setMaxResults(
				maxResult).getResultList();
	}

	/**
	 * Returns the single first result (or null) when maxResults is 1, otherwise the result list.
	 */
	@SuppressWarnings("unchecked")
	protected <T> Object findFirstFew(TypedQuery<T> typedQuery, int maxResults) {
		// A limit of 1 unwraps to a single element or null; any other limit returns the list.
		List<T> result = typedQuery.setFirstResult(0).setMaxResults(maxResults).getResultList();

		if (maxResults == 1) {
			return (result.size() > 0 ? result.get(0) : null);
		}
		return result;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List<Map> findAllInMap(String ql, Object... parameterValues) {
		Query query = createQuery(ql, parameterValues);

		// Each result row is converted to a Map by ZDataUtils.resultRowToMap.
		return ZDataUtils.resultRowToMap(query).getResultList();
	}

	@Override
	public boolean unique(UuidEntity entity, String[] fieldNames) {
		// The entity's class is resolved through findOriginalClass, and the current values of
		// fieldNames are read through CachedIntrospectionResultsProxy.
		Class<?> entityClass = ZReflectionUtils.findOriginalClass(entity.getClass());
		CachedIntrospectionResultsProxy proxy = CachedIntrospectionResultsProxy.forClass(entityClass);

		Object[] fieldValues = new Object[fieldNames.length];
		for (int i = 0; i < fieldNames.length; i++) {
			fieldValues[i] = proxy.getPropertyValue(entity, fieldNames[i]);
		}

		// Selecting only "id" gives "select id from Foo where ...", and null values become "is
		// null" clauses.
		Object[] queryInfo = setupFindByFieldsQuery(entityClass, "id", fieldNames, fieldValues);
		String ql = (String) queryInfo[0];
		Object[] parameterValues = (Object[]) queryInfo[1];

		// Two ids are enough to tell "only this entity" apart from "another row too".
		List<String> ids = findFirstFew(2, String.class, ql, parameterValues);

		if (ids.isEmpty()) {
			// no record in db holds these values
			return true;
		} else {
			// A stored entity is unique when the single match is its own row. For example, an
			// entity with id X matching only "X" gives true, while matching "Y" gives false. A new
			// entity with any match, or two or more matches, gives false.
			if (!entity.isNew() && ids.size() <= 1) {
				return (ids.get(0).equals(entity.getId()));
			} else {
				return false;
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypedQuery<T> createQuery(Class<T> resultClass, String qlString,
			Object... parameterValues) {
		// The cast holds because doCreateQuery creates a typed query whenever resultClass is
		// non-null.
		return (TypedQuery<T>) doCreateQuery(resultClass, qlString,
				parameterValues);
	}

	@Override
	public Query createQuery(String qlString) {
		// Null parameter values mean nothing gets bound.
		return doCreateQuery(null, qlString, null);
	}

	@Override
	public Query createQuery(String qlString, Object[] parameterValues) {
		return doCreateQuery(null, qlString, parameterValues);
	}

	@Override
	public Query createQuery(String qlString, Map<String, Object> parameters) {
		// Binds by name through setParameters, not by position.
		Query query = entityManager.createQuery(qlString);
		return setParameters(query, parameters);
	}

	protected <T> Query doCreateQuery(Class<T> resultClass, String qlString,
			Object[] parameterValues) {
		// A result class selects the typed createQuery overload; otherwise an untyped Query is
		// made.
		Query query = resultClass != null ? entityManager.createQuery(qlString, resultClass) : entityManager
				.createQuery(qlString);

		return setParameterValues(query, parameterValues);
	}

	/**
	 * Adds entityClass as the query's root and, when the spec yields a predicate, sets it as the
	 * where clause. The root is returned so the caller can build the select on it.
	 */
	protected <T, R> Root<T> applySpecToCriteria(Class<T> entityClass, Specification<T> spec, CriteriaQuery<R> query) {
		Root<T> root = query.from(entityClass);
		if (spec == null) {
			return root;
		}
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();
		Predicate predicate = spec.toPredicate(root, query, builder);

		if (predicate != null) {
			query.where(predicate);
		}

		return root;
	}

	@Override
	public <T> List<T> findAll(Class<T> entityClass) {
		// Unlike the property finders, this names the entity by its fully qualified class name.
		return createQuery(entityClass, "from " + entityClass.getName()).getResultList();
	}

	@Override
	public List<?> findAll(String qlString, Object... parameterValues) {
		return createQuery(qlString, parameterValues).getResultList();
	}

	@Override
	public <T> List<T> findAll(Class<T> resultClass, String qlString, Object... parameterValues) {
		TypedQuery<T> typedQuery = createQuery(resultClass, qlString,
				parameterValues);

		return typedQuery.getResultList();
	}

	@Override
	public <T> List<T> findAllByProperties(Class<?> entityClass, String[] fieldNames, Object[] fieldValues) {
		Object queryInfo[] = setupFindByFieldsQuery(entityClass,
				null, fieldNames, fieldValues);

		String ql = (String) queryInfo[0];
		fieldValues = (Object[]) queryInfo[1];

		// When every field value was null, fieldValues is null here and the query runs with no
		// bound parameters.
		return (List<T>) findAll(ql, fieldValues);
	}

	@Override
	public <T> List<T> findByIds(Class<?> entityClass, String ids) {
		// The string is split into ids by ZStringUtils.split; a null or empty string gives an
		// empty list.
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		} else {
			return (List<T>) doFindByIds(entityClass, ZStringUtils.split(ids));
		}
	}

	@Override
	public <T> List<T> findByIds(Class<?> entityClass, String[] ids) {
		// Null or empty arrays are handled in doFindByIds.
		return (List<T>) doFindByIds(entityClass, ids);
	}

	@Override
	public <T> List<T> findByIds(Class<?> entityClass, Collection<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		} else {
			return (List<T>) doFindByIds(entityClass, ids.toArray(new String[ids.size()]));
		}
	}

	private List<?> doFindByIds(Class<?> entityClass, String[] ids) {
		if (ids == null || ids.length == 0) {
			return Collections.emptyList();
		}

		// Beyond MAX_PARAMS_IN_FILTER ids, the ids are queried in batches of 501. For example,
		// 1200 ids give batches of 501, 501 and 198. Results are appended in batch order, and ids
		// with no row simply add nothing.
		if (ids.length <= MAX_PARAMS_IN_FILTER) {
			return doQueryByIds(null, entityClass, ids);
		} else {
			List<Object> allEntities = new ArrayList<Object>(ids.length);

			int batchSize = 501;
			List<String> batchIds = new ArrayList<String>(batchSize);
			// One builder is reused for every batch; getJpqlForFindByIds resets it each time.
			StringBuilder jpqlBuilder = new StringBuilder(batchSize * 4 + 64);
			for (int i = 0; i < ids.length; i++) {
				batchIds.add(ids[i]);
				if (batchIds.size() >= batchSize) {
					allEntities.addAll(doQueryByIds(jpqlBuilder, entityClass, batchIds.toArray()));
					batchIds.clear();
				}
			}

			// Queries the final partial batch left over after the loop.
			if (!batchIds.isEmpty()) {
				allEntities.addAll(doQueryByIds(jpqlBuilder, entityClass, batchIds.toArray()));
			}

			return allEntities;
		}
	}

	protected List<?> doQueryByIds(StringBuilder jpqlBuilder, Class<?> entityClass,
			Object[] ids) {
		// The ids are bound positionally as ?1..?n, matching the placeholders in the generated
		// query.
		return createQuery(getJpqlForFindByIds(false, jpqlBuilder, entityClass, ids), ids).getResultList();
	}

	/**
	 * Builds "from Foo where id = ?1" for one id, or an "in" clause of placeholders from
	 * ZDataUtils.getParametersString4In starting at 1. The deletion flag prefixes "delete ".
	 * doFindByIds never passes an empty array.
	 */
	protected String getJpqlForFindByIds(boolean deletion, StringBuilder jpqlBuilder,
			Class<?> entityClass,
			Object[] ids) {
		if (jpqlBuilder == null) {
			jpqlBuilder = new StringBuilder(64 + ids.length * 4);
		} else {
			// Clears a reused builder so text from the previous batch does not carry over.
			jpqlBuilder.setLength(0);
		}

		if (deletion) {
			jpqlBuilder.append("delete ");
		}

		jpqlBuilder.append("from ").append(entityClass.getSimpleName());

		if (ids.length == 1) {
			return jpqlBuilder.append(" where id = ?1").toString();
		} else {
			return jpqlBuilder.append(" where id in ").append(ZDataUtils.getParametersString4In(1, ids.length)).toString();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getSingleResult(Class<T> resultClass, String qlString,
			Object... parameterValues) {

		// JPA getSingleResult throws when there is no row or more than one row.
		Object value = createQuery(resultClass, qlString,
				parameterValues).getSingleResult();
		return (T) value;
	}

	protected <T> T doGetSingleNumber(Class<T> expectedClass, String qlString,
			Object... parameterValues) {
		// The query is typed as Number, and ZNumberUtils.parseNumber converts the value to
		// expectedClass. Long.TYPE and Double.TYPE ask for long and double results.
		Object value = createQuery(Number.class, qlString,
				parameterValues).getSingleResult();

		return ZNumberUtils.parseNumber(value, expectedClass, true);
	}

	@Override
	public long getSingleLong(String qlString, Object... parameterValues) {
		return doGetSingleNumber(Long.TYPE, qlString, parameterValues).longValue();
	}

	@Override
	public double getSingleDouble(String qlString, Object... parameterValues) {
		return doGetSingleNumber(Double.TYPE, qlString, parameterValues).doubleValue();
	}

	@Override
	public BigDecimal getSingleBigDecimal(String qlString, Object... parameterValues) {
		return doGetSingleNumber(BigDecimal.class, qlString, parameterValues);
	}

	@Override
	public List<?> findAllBySQL(String sql, Object... parameterValues) {

		return createSQLQuery(sql, parameterValues).getResultList();
	}

	@Override
	public <T> T getSingleResultBySQL(String sql, Object... parameterValues) {
		// Runs the native SQL with positional parameters and returns its single result uncast
		// beyond T.
		return (T) createSQLQuery(sql, parameterValues).getSingleResult();
	}

	@Override
	public long getSingleLongBySQL(String sql, Object... parameterValues) {
		Object value = getSingleResultBySQL(sql, parameterValues);
		// The native result is converted through ZNumberUtils.parseLong, since its numeric type
		// depends on the database driver.
		return ZNumberUtils.parseLong(value, true);
	}

	@Override
	public double getSingleDoubleBySQL(String sql, Object... parameterValues) {
		Object value = getSingleResultBySQL(sql, parameterValues);
		return ZNumberUtils.parseDouble(value, true);
	}

	@Override
	public List<?> findAllInMapBySQL(String sql, Object... parameterValues) {
		Query query = createSQLQuery(sql, parameterValues);
		return ZDataUtils.resultRowToMap(query).getResultList();
	}

	@Override
	public Query createSQLQuery(String sql) {
		// Creates a native SQL query without binding any parameters.
		return entityManager.createNativeQuery(sql);
	}

	@Override
	public Query createSQLQuery(String sql, Object[] parameterValues) {
		return setParameterValues(createSQLQuery(sql), parameterValues);
	}

	@Override
	public Query createSQLQuery(String sql, Map<String, Object> parameters) {
		return setParameters(createSQLQuery(sql), parameters);
	}

	/**
	 * Element i is bound to position i+1, so the query must use 1-based placeholders in the same
	 * order. Null elements are bound as well, and a null array binds nothing.
	 */
	protected Query setParameterValues(Query query, Object[] parameterValues) {
		if (parameterValues != null) {
			for (int i = 0; i < parameterValues.length; i++) {
				query.setParameter(i + 1, parameterValues[i]);
			}
		}
		return query;
	}

	/**
	 * Walks the query's declared parameters and looks each one up by name. Names missing from the
	 * map, or mapped to null, are left unbound. Hibernate ParameterRegistration instances get the
	 * value through bindValue; others are set by name.
	 */
	protected Query setParameters(Query query, Map<String, Object> parameters) {
		if (parameters != null) {
			for (Parameter parameter : query.getParameters()) {
				Object value = parameters.get(parameter.getName());
				if (value != null) {
					if (parameter instanceof ParameterRegistration) {
						((ParameterRegistration) parameter).bindValue(value);
					} else {
						query.setParameter(parameter.getName(), value);
					}
				}
			}
		}

		return query;
	}

	protected String getSelectCountFromString(Class<?> entityClass) {
		// Counts rows with alias x, naming the entity by its fully qualified class name.
		return String.format("select count(x) from %s x", entityClass.getName());
	}

	@Override
	public <T> long count(Class<T> entityClass) {
		// The Long count is unboxed into the long return value.
		return entityManager.createQuery(getSelectCountFromString(entityClass), Long.class)
				.getSingleResult();
	}
}
