/*
 * Mirrors Service1 for the second numbered data source: each CommonService call forwards to the
 * dao of a ServiceRequirement wired with dao2, injected from serviceRequirement2. Public methods
 * run in transactions of transactionManager2, except getRequirement and find. Those two are
 * read-only with SUPPORTS, so they join an existing transaction or run without one. The
 * requirement must be injected before use.
 */
package bralabex.data.boot.support;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import bralabex.data.DataNotFoundException;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.data.service.CommonService;
import bralabex.data.service.ServiceAction;
import bralabex.data.service.ServiceRequirement;
import bralabex.data.service.ServiceReturningAction;

@Transactional("transactionManager2")
public class Service2 implements CommonService {
    private ServiceRequirement requirement;

    /**
     * Exists only to inject the bean named dao2 into the requirement.
     */
    public static class ServiceRequirement2 extends ServiceRequirement {
        @Resource(name = "dao2")
        public void setDao(CommonDao dao) {
            super.setDao(dao);
        }
        public String toString(){
            return "ServiceRequirement-2";
        }
    }

    public String toString(){
        return "Service-2 for dataSource-2";
    }

    @Resource(name = "serviceRequirement2")
    public void setRequirement(ServiceRequirement requirement) {
        this.requirement = requirement;
    }

    @Transactional(value = "transactionManager2", readOnly = true, propagation = Propagation.SUPPORTS)
    public ServiceRequirement getRequirement() {
        return requirement;
    }

    @Transactional(value = "transactionManager2", readOnly = true, propagation = Propagation.SUPPORTS)
    public <T> T find(Class<?> entityClass, Serializable id) {
        // Null from the dao is turned into DataNotFoundException; the result is cast unchecked to
        // T.
        T entity = requirement.getDao().find(entityClass, id);
        if (entity == null) throw new DataNotFoundException(entityClass, id);
        return entity;
    }

    public void persist(Object entity) {
        requirement.getDao().persist(entity);
    }

    /**
     * Unchecked cast of the merged result to the caller's T.
     */
    public <T> T merge(Object entity) {
        return (T) requirement.getDao().merge(entity);
    }

    public <T> T persistOrMerge(T entity) {
        return requirement.getDao().persistOrMerge(entity);
    }

    public List<?> persistOrMerge2(Collection<?> entities) {
        return requirement.getDao().persistOrMerge2(entities);
    }

    public Object[] persistOrMerge2(Object[] entities) {
        return requirement.getDao().persistOrMerge2(entities);
    }

    public void removeById(Class<?> entityClass, Serializable id, boolean throwOnNotFound) {
        // When the entity is missing, throwOnNotFound chooses between DataNotFoundException and
        // returning without removing anything.
        UuidEntity entity = requirement.getDao().find(entityClass, id);
        if (entity == null) {
            if (throwOnNotFound) throw new DataNotFoundException(entityClass, id);
            else return;
        }
        requirement.getDao().remove(entity);
    }

    public void remove(Object singleOrMore) {
        requirement.getDao().remove(singleOrMore);
    }

    public int removeSelection(String qlString, Object... paraValues) {
        return requirement.getDao().removeSelection(qlString, paraValues);
    }

    public <T> T smartRemove(T entity) {
        return requirement.getDao().smartRemove(entity);
    }

    public List<?> smartRemove2(Collection<?> entities) {
        return requirement.getDao().smartRemove2(entities);
    }

    public <T> int deleteInBatchByIds(Class<?> entityClass, String[] ids) {
        return requirement.getDao().deleteInBatchByIds(entityClass, ids);
    }

    public <T> int update(String qlString, Object... parameterValues) {
        return requirement.getDao().update(qlString, parameterValues);
    }

    public int updateBySQL(String sql, Object... parameterValues) {
        return requirement.getDao().updateBySQL(sql, parameterValues);
    }

    /**
     * Runs the action against the dao2 requirement inside one transactionManager2 transaction.
     */
    @Transactional("transactionManager2")
    public void run(ServiceAction action) {
        action.run(requirement);
    }

    /**
     * Also covered by the class-level transactionManager2 annotation.
     */
    public <T> T run(ServiceReturningAction<T> action) {
        return action.run(requirement);
    }
}
