/*
 * Implements the common service by forwarding each data operation to the DAO held by the injected
 * requirement, inside transactions on the transactionManager bean declared at class level. The
 * lookup methods instead run read-only with SUPPORTS propagation, so they join a caller's
 * transaction but start none of their own. The two run methods hand that same requirement to
 * caller-supplied actions, which then work inside the class-level transaction when called through
 * the Spring proxy.
 */
package bralabex.data.service.support;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import bralabex.data.DataNotFoundException;
import bralabex.data.domain.UuidEntity;
import bralabex.data.service.CommonService;
import bralabex.data.service.ServiceAction;
import bralabex.data.service.ServiceRequirement;
import bralabex.data.service.ServiceReturningAction;

/**
 * Common service default implementation.
 *
 */
@Transactional(value = "transactionManager")
@Service
public class CommonServiceImpl implements CommonService {

    /**
     * Set once by injection and shared by every method; all DAO access passes through it.
     */
    private ServiceRequirement requirement;

    /**
     * set service requirement
     *
     * @param requirement
     */
    @Resource
    public void setRequirement(ServiceRequirement requirement) {
        this.requirement = requirement;
    }

    @Override
    @Transactional(value = "transactionManager", readOnly = true, propagation = Propagation.SUPPORTS)
    public ServiceRequirement getRequirement() {
        return requirement;
    }

    @Override
    @Transactional(value = "transactionManager", readOnly = true, propagation = Propagation.SUPPORTS)
    public <T> T find(Class<?> entityClass, Serializable id) {
        T entity = requirement.getDao().find(entityClass, id);
        // The DAO's null for a missing row becomes DataNotFoundException, so callers of find never
        // get null back.
        if (entity == null) {
            throw new DataNotFoundException(entityClass, id);
        }
        return entity;
    }

    @Override
    public void persist(Object entity) {
        requirement.getDao().persist(entity);
    }

    @Override
    public <T> T merge(Object entity) {
        // The unchecked cast lets callers assign the merged instance to any type; a mismatch fails
        // only at the caller's assignment.
        return (T) requirement.getDao().merge(entity);
    }

    @Override
    public <T> T persistOrMerge(T entity) {
        return requirement.getDao().persistOrMerge(entity);
    }

    @Override
    public List<?> persistOrMerge2(Collection<?> entities) {
        return requirement.getDao().persistOrMerge2(entities);
    }

    @Override
    public Object[] persistOrMerge2(Object[] entities) {
        return requirement.getDao().persistOrMerge2(entities);
    }

    @Override
    public void removeById(Class<?> entityClass, Serializable id, boolean throwOnNotFound) {
        // The found entity is assigned to UuidEntity, so an entity of any other type fails here
        // before anything is removed.
        UuidEntity entity = requirement.getDao().find(entityClass, id);
        if (entity == null) {
            // When throwOnNotFound is false, a missing row is ignored and nothing is removed.
            if (throwOnNotFound) {
                throw new DataNotFoundException(entityClass, id);
            }
        } else {
            requirement.getDao().remove(entity);
        }
    }

    @Override
    public void remove(Object singleOrMore) {
        requirement.getDao().remove(singleOrMore);
    }

    @Override
    public int removeSelection(String qlString, Object... paraValues) {
        return requirement.getDao().removeSelection(qlString, paraValues);
    }

    @Override
    public <T> T smartRemove(T entity) {
        return requirement.getDao().smartRemove(entity);
    }

    @Override
    public List<?> smartRemove2(Collection<?> entities) {
        return requirement.getDao().smartRemove2(entities);
    }

    @Override
    public <T> int deleteInBatchByIds(Class<?> entityClass, String[] ids) {
        return requirement.getDao().deleteInBatchByIds(entityClass, ids);
    }

    @Override
    public <T> int update(String qlString, Object... parameterValues) {
        return requirement.getDao().update(qlString, parameterValues);
    }

    @Override
    public int updateBySQL(String sql, Object... parameterValues) {
        return requirement.getDao().updateBySQL(sql, parameterValues);
    }

    @Override
    public void run(ServiceAction action) {
        // The action receives the requirement itself, giving it direct access to the DAO,
        // application context and conversion service.
        action.run(requirement);
    }

    @Override
    public <T> T run(ServiceReturningAction<T> action) {
        return action.run(requirement);
    }

}
