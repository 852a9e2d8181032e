/*
 * Data-access contract over one JPA EntityManager and its Hibernate Session. It covers entity
 * lifecycle calls and lookups by id or property. Queries take a restrictions string plus varargs
 * parameters, and the native-SQL counterparts end in BySQL. It also covers bulk deletes and
 * updates. Flush, clear and the flush-mode setters return the dao itself so they can be chained,
 * e.g. dao.setCommitFlushMode().flush().clear().
 */
package bralabex.data.jpa;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.Metamodel;

import org.hibernate.Session;

import bralabex.data.domain.UuidEntity;

public interface CommonDao {

	EntityManager getEntityManager();

	void close();

	Metamodel getMetamodel();

	Session getHibernateSession();

	String getTableName(Class<?> domainClass);

	/**
	 * set FlushMode to COMMIT
	 * 
	 * @return
	 */
	CommonDao setCommitFlushMode();

	CommonDao setAutoFlushMode();

	void persist(Object entity);

	<T> T persistOrMerge(T entity);

	/**
	 * 执行批量保存或修改
	 * 
	 * @param entities
	 * @return 与传参顺序一致
	 */
	List<?> persistOrMerge2(Collection<?> entities);

	/**
	 * 执行批量保存或修改
	 * 
	 * @param entities
	 * @return 与传参顺序一致
	 */
	Object[] persistOrMerge2(Object[] entities);

	<T> T merge(T entity);

	<T> T mergeIfDetached(UuidEntity entity);

	void refresh(Object entity);

	void remove(Object entity);

	/**
	 * Parameters here and in the other varargs methods arrive as an array; calling with no
	 * parameters gives an empty array, not null.
	 */
	int removeSelection(String restrictions, Object... params);

	int smartRemoveSelection(String restrictions, Object... params);

	<T> T smartRemove(T entity);

	/**
	 * Takes and returns untyped collections, so callers must cast each element.
	 */
	List<?> smartRemove2(Collection<?> entities);

	CommonDao flush();

	CommonDao clear();

	/**
	 * Where a method after this returns <T> T but takes a Class<?>, T is inferred from the
	 * caller's assignment without a check. A wrong target type therefore fails with
	 * ClassCastException at that assignment.
	 */
	void detach(Object entity);

	<T> T findIfDetached(UuidEntity entity);

	<T> T find(Class<?> entityClass, Object primaryKey);

	<T> T findByRealityId(Class<?> entityClass, String realityId);

	<T> T findFirstByProperty(Class<?> entityClass, String propertyName, Object propertyValue);

	<T> T findFirstByProperties(Class<?> entityClass, String[] propertyNames, Object[] propertyValues);

	<T> T findFirst(Class<T> resultClass, String restrictions, Object... params);

	<T> List<T> findFirstFew(int maxResult, Class<T> resultClass, String restrictions, Object... params);

	/**
	 * Untyped variant of the findFirstFew above; elements come back as Object and must be cast.
	 */
	List<?> findFirstFew(int maxResult, String restrictions, Object... params);

	List<?> findAll(String restrictions, Object... params);

	<T> List<T> findAll(Class<T> resultClass, String restrictions, Object... params);

	<T> List<T> findAll(Class<T> resultClass);

	<T> List<T> findAllByProperties(Class<?> entityClass, String[] propertyNames, Object[] propertyValues);

	<T> List<T> findByIds(Class<?> entityClass, String idsString);

	<T> List<T> findByIds(Class<?> entityClass, String[] ids);

	<T> List<T> findByIds(Class<?> entityClass, Collection<String> ids);

	/**
	 * Raw List<Map>: values in each map are untyped and must be cast by the caller.
	 */
	List<Map> findAllInMap(String restrictions, Object... params);

	boolean unique(UuidEntity uuidEntity, String[] uniqueProperties);

	<T> T getSingleResult(Class<T> resultClass, String restrictions, Object... params);

	/**
	 * The primitive long return means an implementation cannot report a missing result as null; it
	 * must return some value or throw. The same holds for getSingleDouble, getSingleLongBySQL and
	 * getSingleDoubleBySQL.
	 */
	long getSingleLong(String restrictions, Object... params);

	double getSingleDouble(String restrictions, Object... params);

	/**
	 * Unlike the primitive variants, a BigDecimal result can be null.
	 */
	BigDecimal getSingleBigDecimal(String restrictions, Object... params);

	<T> TypedQuery<T> createQuery(Class<T> resultClass, String restrictions, Object... params);

	Query createQuery(String sql);

	/**
	 * Parameters given as an ordered array; the overload below takes them as a map keyed by name.
	 */
	Query createQuery(String sql, Object[] params);

	Query createQuery(String sql, Map<String, Object> params);

	<T> long count(Class<T> entityClass);

	/**
	 * 高性能批量操作：<br>
	 * 注意：此方法是针对已经存在持久化上下文中的实体进行删除，如果还没加入持久化上下文（如：重新读取数据），请先使用
	 * 
	 * <pre>
	 * List&lt;T&gt; persistAndDetachedEntities = findAll(...);
	 * em.merge(persistAndDetachedEntities)
	 * </pre>
	 * 
	 * @param entityClass
	 * @return
	 */
	<T> int deleteAllInBatch(Class<T> entityClass);

	/**
	 * @param entityClass
	 * @param ids
	 * @return
	 * @see {@link #deleteAllInBatch(Class)}
	 */
	<T> int deleteInBatchByIds(Class<?> entityClass, String[] ids);

	<T> int deleteInBatch(Object person);

	<T> int update(String restrictions, Object... params);

	<T> T getSingleResultBySQL(String sql, Object... params);

	long getSingleLongBySQL(String sql, Object... params);

	double getSingleDoubleBySQL(String sql, Object... params);

	List<?> findAllBySQL(String sql, Object... params);

	List<?> findAllInMapBySQL(String sql, Object... params);

	/**
	 * Native-SQL counterparts of the createQuery overloads, with the same plain, array and map
	 * parameter forms.
	 */
	Query createSQLQuery(String sql);

	Query createSQLQuery(String sql, Object[] params);

	Query createSQLQuery(String sql, Map<String, Object> params);

	int updateBySQL(String sql, Object... params);

}
