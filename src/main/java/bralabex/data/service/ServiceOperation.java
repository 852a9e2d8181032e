package bralabex.data.service;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Common data service operation, must be wrapped by spring transaction proxy for {@link #persist(Object)}, {@link #merge(Object)} etc. methods.
 *
 */
public interface ServiceOperation {

    /**
     * find single entity, would not return null
     *
     * @param <T>
     * @param entityClass
     * @param id
     * @return
     * @throws IllegalArgumentException if the first argument does not denote an entity type or the second argument is not a valid type for that entity’s primary key
     */
    public <T> T find(Class<?> entityClass, Serializable id);

    /**
     * save entity
     *
     * @param singleOrMore
     */
    public void persist(Object singleOrMore);

    /**
     * merge entity
     *
     * @param singleOrMore
     */
    public <T> T merge(Object singleOrMore);

    /**
     * save a managed single entity which is persisted after this call, return this entity as persistent state
     *
     * @param entity <b>this must not <code>null</code> entity</b>
     * @return if the given <code>entity</code> is persistent, would persist it, otherwise would merge it
     * @throws IllegalArgumentException if the instance is not an entity or is a removed entity
     */
    public <T> T persistOrMerge(T entity);

    /**
     * save or merge the given entities, return merged entity list
     *
     * @see #persistOrMerge(Object)
     */
    public List<?> persistOrMerge2(Collection<?> entities);

    /**
     * save or merge the given entity array, return merged entity array
     *
     * @see #persistOrMerge2(Collection)
     */
    public Object[] persistOrMerge2(Object[] entities);

    /**
     * remove given entity by id
     * <p>
     * <b>Note:</b> the removable entity holds persistent state, {@link UuidEntity} is required, otherwise would fail with specific exception
     * </p>
     *
     * @param entityClass
     * @param id
     * @param throwOnNotFound true to throw {@link DataNotFoundException} exception if not found
     */
    void removeById(Class<?> entityClass, Serializable id, boolean throwOnNotFound);

    /**
     * remove single object, or collection entities
     * <p>
     * <b>Note:</b> all the removable entities which holds persistent state, {@link UuidEntity} is required, otherwise would fail with specific exception
     * </p>
     *
     * @param singleOrMore
     */
    void remove(Object singleOrMore);

    /**
     * remove a selection of entities
     * <p>
     * execute a delete statement
     * </p>
     *
     * @param qlString
     * @param paraValues
     */
    int removeSelection(String qlString, Object... paraValues);

    /**
     * smart remove, the operation is conditional based.
     * <p>
     * 1.if the given entity existed, then destroy this entity <br/>
     * 2.otherwise jump out of operation, do nothing by throwing a {@link ConditionalOperationException}
     * </p>
     * <p>
     * <b>Note:</b> the removable entities which holds persistent state, {@link UuidEntity} is required, otherwise would fail with specific exception
     * </p>
     *
     * @param singleOrMore
     * @return the clean entity being removed successfully, null if the entity is invalid
     * @throws ConditionalOperationException
     */
    <T> T smartRemove(T singleOrMore);

    /**
     * smart remove entities, see {@link #smartRemove(Object)}
     *
     * @param collection
     * @return the list cleaned entities being removed successfully, null if all entities are invalid.
     * @throws {@link ConditionalOperationException}
     */
    List<?> smartRemove2(Collection<?> collection);

    /**
     * delete in batch by IDs
     *
     * @param <T>
     * @param entityClass
     * @param ids
     * @return
     */
    <T> int deleteInBatchByIds(Class<?> entityClass, String[] ids);

    /**
     * execute update statement
     *
     * @param qlString
     * @param paraValues
     * @return
     */
    <T> int update(String qlString, Object... paraValues);

    /**
     * Execute SQL-native UPDATE/DELETE statement
     *
     * @param sql
     * @param paraValues
     * @return
     */
    int updateBySQL(String sql, Object... paraValues);
}
