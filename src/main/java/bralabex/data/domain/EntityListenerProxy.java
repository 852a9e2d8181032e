/*
 * Bridges JPA lifecycle callbacks to EntityListener beans in the Spring context. Each instance
 * registers itself with ContextRefreshEventPublisher when it is constructed. After the context
 * refreshes, it caches the listener beans sorted by ordinal. Each JPA callback method then walks
 * that array in order and forwards the entity to every listener whose supports method accepts it.
 * Before the refresh, or when there are no listener beans, the callbacks do nothing.
 */
package bralabex.data.domain;

import java.util.Arrays;
import java.util.Collection;

import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

import org.springframework.context.ApplicationContext;

import bralabex.core.context.ContextRefreshEventListener;
import bralabex.core.context.ContextRefreshEventPublisher;

/**
 * 用于用户自定义实体事件监听器的代理
 * <p>
 * 注意，若要使实体监听器生效，请确保所有实体类均标注 javax.persistence.EntityListeners 注解，并指定本代理类。
 * 
 * @see EntityListener
 */
public class EntityListenerProxy implements ContextRefreshEventListener {

    /**
     * Null until the first context refresh finds at least one listener bean. After that it is
     * never reassigned, so later refreshes keep the first set.
     */
    protected EntityListener[] listeners;

    /**
     * 构造器
     */
    public EntityListenerProxy() {
        // Registration happens per instance, so each proxy the JPA provider creates gets the
        // refresh callback and loads its own listener array.
        ContextRefreshEventPublisher.addListener(this);
    }

    /**
     * spring 上下文环境加载之后，回调此方法
     */
    @Override
    public void postContextRefresh(ApplicationContext context) {
        // Listeners are loaded only once. An empty bean map leaves the array null rather than
        // empty, and the array is sorted by ordinal (EntityListener is Comparable).
        if (listeners == null) {
            Collection<EntityListener> beanCollection = context.getBeansOfType(EntityListener.class).values();
            EntityListener[] beanArray = beanCollection.toArray(new EntityListener[beanCollection.size()]);
            Arrays.sort(beanArray);
            if (beanArray.length > 0) {
                this.listeners = beanArray;
            }
        }
    }

    /**
     * The null check covers callbacks that arrive before the context refresh. Listeners run in
     * ascending ordinal order. An exception from one listener propagates and skips the listeners
     * after it.
     */
    @PrePersist
    public void prePersist(final Object entity) {
        if (this.listeners != null) {
            for (EntityListener listener : listeners) {
                if (listener.supports(entity)) {
                    listener.prePersist(entity);
                }
            }
        }
    }

    /**
     * Same dispatch as prePersist; the remaining callbacks differ only in which hook they forward
     * to.
     */
    @PostPersist
    public void postPersist(final Object entity) {
        if (this.listeners != null) {
            for (EntityListener listener : listeners) {
                if (listener.supports(entity)) {
                    listener.postPersist(entity);
                }
            }
        }
    }

    @PreUpdate
    public void preUpdate(final Object entity) {
        if (this.listeners != null) {
            for (EntityListener listener : listeners) {
                if (listener.supports(entity)) {
                    listener.preUpdate(entity);
                }
            }
        }
    }

    @PostUpdate
    public void postUpdate(final Object entity) {
        if (this.listeners != null) {
            for (EntityListener listener : listeners) {
                if (listener.supports(entity)) {
                    listener.postUpdate(entity);
                }
            }
        }
    }

    @PreRemove
    public void preRemove(final Object entity) {
        if (this.listeners != null) {
            for (EntityListener listener : listeners) {
                if (listener.supports(entity)) {
                    listener.preRemove(entity);
                }
            }
        }
    }

    @PostRemove
    public void postRemove(final Object entity) {
        if (this.listeners != null) {
            for (EntityListener listener : listeners) {
                if (listener.supports(entity)) {
                    listener.postRemove(entity);
                }
            }
        }
    }

}
