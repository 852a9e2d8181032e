/*
 * A ReadWriteDao whose entity manager comes from the persistence unit named entityManagerFactory1,
 * so it works on the dataSource1 configuration; it adds only that binding and a fixed toString.
 */
package bralabex.data.boot.support;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import bralabex.data.jpa.support.ReadWriteDao;

/**
 * Dao for the first data source.
 */
public class Dao1 extends ReadWriteDao {
    @PersistenceContext(unitName = "entityManagerFactory1")
    public void setEntityManager(EntityManager entityManager) {
        super.setEntityManager(entityManager);
    }
    public String toString(){
        return "Dao-1";
    }
}
