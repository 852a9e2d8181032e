/*
 * Callback contract for entity lifecycle events. EntityListenerProxy sorts implementations by
 * ordinal and calls a hook only for entities the listener's supports method accepts.
 */
package bralabex.data.domain;

/**
 * 实体事件监听器。
 * 
 * @see EntityListenerProxy
 *
 */
public interface EntityListener extends Comparable<EntityListener> {

    /**
     * 监听器的序号。
     */
    int getOrdinal();

    boolean supports(Object entity);

    void prePersist(Object entity);

    void postPersist(Object entity);

    void preUpdate(Object entity);

    void postUpdate(Object entity);

    void preRemove(Object entity);

    void postRemove(Object entity);
    
}
