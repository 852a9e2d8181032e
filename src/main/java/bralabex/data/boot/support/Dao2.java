/*
 * The counterpart of Dao1 for entityManagerFactory2: a ReadWriteDao injected with that unit's
 * entity manager, otherwise unchanged apart from a fixed toString.
 */
package bralabex.data.boot.support;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import bralabex.data.jpa.support.ReadWriteDao;

public class Dao2 extends ReadWriteDao {
    @PersistenceContext(unitName = "entityManagerFactory2")
    public void setEntityManager(EntityManager entityManager) {
        super.setEntityManager(entityManager);
    }
    public String toString(){
        return "Dao-2";
    }
}
