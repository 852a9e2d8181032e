/*
 * Spring repository that adds the write side of the DAO on top of the read-only lookups it
 * inherits: persisting, merging, removing and bulk updates, all through the shared entityManager
 * set by the injected setter. The single, array and collection forms of persist and remove all end
 * in per-entity entityManager calls. The "smart" removals mark SoftDeletable entities as deleted
 * and merge them, and hard-delete the rest. The batch deletes build JPQL bulk statements by entity
 * class and ids, and split long id lists into chunks of 500.
 */
package bralabex.data.jpa.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.data.domain.SoftDeletable;
import bralabex.data.domain.UuidEntity;
import bralabex.data.util.ZEntityUtils;

@Repository
@Primary
public class ReadWriteDao extends ReadOnlyDao {

	@Override
	@PersistenceContext(unitName="entityManagerFactory")
	public void setEntityManager(EntityManager entityManager) {
		super.setEntityManager(entityManager);
	}
	
	@Override
	public void persist(Object singleOrMore) {
		if(singleOrMore == null)
			return;
		
		// A single object is accepted only if it is a UuidEntity; any other non-container type
		// falls through to the exception. Array and collection elements are persisted one by one
		// without a type check.
		if(singleOrMore instanceof UuidEntity) {
			entityManager.persist(singleOrMore);
		} else if(singleOrMore instanceof Object[]) {
			for(Object entity : ((Object[])singleOrMore))
				entityManager.persist(entity);
		} else if(singleOrMore instanceof Collection) {
			for(Object entity : (Collection<?>)singleOrMore)
				entityManager.persist(entity);
		} else {
			throw new IllegalArgumentException("unsupported type : " + singleOrMore.getClass());
		}
	}
	
	@Override
	public <T> T merge(T entity) {
		return entityManager.merge(entity);
	}

	@Override
	public <T> T mergeIfDetached(UuidEntity entity) {
		// New entities and ones already managed are returned unchanged; a detached one is merged,
		// and the caller must keep the returned managed copy rather than the argument.
		if(entity.isNew() || entityManager.contains(entity)) {
			return (T) entity;
		} else {
			return (T) entityManager.merge(entity);
		}
	}

	@Override
	public void remove(Object singleOrMore) {
		if(singleOrMore == null)
			return;
		
		if(singleOrMore instanceof UuidEntity) {
			entityManager.remove(singleOrMore);
		} else if(singleOrMore instanceof Object[]) {
			for(Object entity : (Object[])singleOrMore)
				entityManager.remove(entity);
		} else if(singleOrMore instanceof Collection) {
			for(Object entity : (Collection<?>)singleOrMore)
				entityManager.remove(entity);
		} else {
			throw new IllegalArgumentException("unsupported type : " + singleOrMore.getClass());
		}
	}

	@Override
	public int smartRemoveSelection(String qlString, Object... args) {
		// Loads every match first, so the return value is the number of entities found and
		// processed, not a count reported by the database.
		List<?> entities = findAll(qlString, args);
		smartRemove2(entities);
		return entities.size();
	}

	@Override
	public int removeSelection(String qlString, Object... args) {
		List<?> entities = findAll(qlString, args);
		remove(entities);
		return entities.size();
	}
	
	@Override
	public <T> T smartRemove(T e) {
		if(e == null)
			return null;
		
		// 軟刪除
		if(e instanceof SoftDeletable) {
			((SoftDeletable)e).setDeleted(Boolean.TRUE);
			return merge(e);
		} else {
			entityManager.remove(e);
		}
		return e;
	}

	/**
	 * 軟刪除列表中的實體
	 * 
	 * @param entitySet
	 */
	@Override
	public List<?> smartRemove2(Collection<?> entitySet) {
		if(entitySet == null || entitySet.isEmpty())
			return Collections.emptyList();
		
		// The result keeps the input's size and order, with null elements kept as null at the same
		// position.
		final List<Object> returned = new ArrayList<Object>(entitySet.size());
		for(Object obj : entitySet) {
			if(obj != null) {
				Object modifiedObj = smartRemove(obj);
				returned.add(modifiedObj);
			} else {
				returned.add(null);
			}
		}
		return returned;
	}
	
	@Override
	public <T> T persistOrMerge(T e) {
		if(e == null)
			return null;
		// e must be a UuidEntity; the cast throws ClassCastException otherwise. New entities are
		// persisted and returned as-is, while existing ones return the merged managed copy.
		if(((UuidEntity)e).isNew()) {
			entityManager.persist(e);
			return e;
		} else {
			return entityManager.merge(e);
		}
	}

	@Override
	public List<?> persistOrMerge2(Collection<?> entitySet) {
		if(entitySet == null || entitySet.isEmpty())
			return Collections.emptyList();
		
		final List<Object> returned = new ArrayList<Object>(entitySet.size());
		for(Object obj : entitySet) {
			if(obj != null) {
				Object modifiedObj = persistOrMerge(obj);
				returned.add(modifiedObj);
			} else {
				returned.add(null);
			}
		}
		return returned;
	}

	@Override
	public Object[] persistOrMerge2(Object[] entitySet) {
		if(entitySet == null || entitySet.length == 0)
			return ZCollectionUtils.EMPTY_OBJECT_ARRAY;
		// Null slots are skipped and stay null in the new array, so indexes line up with the
		// input.
		Object[] returned = new Object[entitySet.length];
		for(int i=0; i < entitySet.length; ++i) {
			if(entitySet[i] != null)
				returned[i] = persistOrMerge(entitySet[i]);
		}
		return returned;
	}

	/**
	 * 批量刪除
	 * 
	 * @param entityClass
	 */
	@Override
	public <T> int deleteAllInBatch(Class<T> entityClass) {
		// Runs as a JPQL bulk delete of every row of the type, so it does not go through
		// entityManager.remove for each entity.
		return createQuery("delete from " + entityClass.getSimpleName()).executeUpdate();
	}

	/**
	 * 批量刪除
	 * <pre>
	 * 只支持 {@link UuidEntity entity} 或者 {@link Object entity[]} 或者 {@link Collection} collection
	 * elements 不包括 <code>null</code>
	 * </pre>
	 * @param singleOrMore
	 */
	@Override
	public <T> int deleteInBatch(Object singleOrMore) {
		if(singleOrMore == null)
			throw new IllegalArgumentException("[singleOrMore] is required");
		Class<?> entityClass = null;
		String[] ids = null;
		// For arrays and collections the entity class is taken from the first element only, so
		// every element is expected to share that class; an empty id list is rejected before that
		// element is read.
		if(singleOrMore instanceof UuidEntity) {
			entityClass = ZReflectionUtils.findOriginalClass(singleOrMore.getClass());
			ids = new String[] { ((UuidEntity)singleOrMore).getId() };
		} else {
			ids = ZEntityUtils.getIds(singleOrMore);
			if(ids.length == 0) {
				throw new IllegalArgumentException("[singleOrMore] can't be empty");
			}
			if(singleOrMore instanceof Object[]) {
				entityClass = ZReflectionUtils.findOriginalClass(((Object[])singleOrMore)[0].getClass());
			} else {
				entityClass = ZReflectionUtils.findOriginalClass(ZCollectionUtils.getFirstElement(singleOrMore).getClass());
			}
		}
		return deleteInBatchByIds(entityClass, ids);
	}
	
	/**
	 * 批量刪除, 指定id
	 * <p>如果ids超过1000个，会以每批500个分批次执行</p>
	 * @param entityClass
	 * @param ids
	 */
	@Override
	public <T> int deleteInBatchByIds(Class<?> entityClass, String[] ids) {
		if(ids == null || ids.length == 0)
			return 0;
		// Within the limit one statement is run; above it, ids are sent in chunks of 500 and the
		// affected counts are summed, e.g. 1203 ids give chunks of 500, 500 and 203 and three
		// statements.
		if(ids.length <= MAX_PARAMS_IN_FILTER) {
			return doDeleteInBatchByIds(null, entityClass, ids);
		} else {
			int total = 0;
			
			final int batchSize = 500;
			// One builder is handed to every chunk's JPQL generation; the single-statement path
			// passes null instead.
			StringBuilder ql = new StringBuilder(batchSize * 4 + 64);
			List<String> idList = new ArrayList<String>(batchSize);
			for(int i=0; i < ids.length; ++i) {
				idList.add(ids[i]);
				if(idList.size() >= batchSize) {
					total += doDeleteInBatchByIds(ql, entityClass, idList.toArray());
					idList.clear();
				}
			}
			// last
			if(! idList.isEmpty()) {
				total += doDeleteInBatchByIds(ql, entityClass, idList.toArray());
			}
			
			return total;
		}
	}
	
	private int doDeleteInBatchByIds(StringBuilder ql, Class<?> entityClass, Object[] ids) {
		// The first argument tells getJpqlForFindByIds to build a delete statement; the same ids
		// array is then bound as the query parameters.
		String newQl = getJpqlForFindByIds(true, ql, entityClass, ids);
		return createQuery(newQl, ids).executeUpdate();
	}
	
	@Override
	public <T> int update(String ql, Object...params) {
		// Returns the number of rows the JPQL update or delete reported as affected.
		return createQuery(ql, params).executeUpdate();
	}

	@Override
	public int updateBySQL(String sql, Object...params) {
		return createSQLQuery(sql, params).executeUpdate();
	}
}
