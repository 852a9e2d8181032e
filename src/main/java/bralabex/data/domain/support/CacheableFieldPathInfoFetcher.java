/*
 * Builds the AbstractFieldPathInfo subclass that fits a root class and path. The RefPath is parsed
 * first, and its leaf flags choose OneToManyInfo, ManyToOneInfo or SimpleFieldInfo. The chosen
 * class is then created through its public RefPath constructor. Results are stored in the reflect
 * cache, keyed by class name and path.
 */
package bralabex.data.domain.support;

import java.lang.reflect.Constructor;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.util.Assert;

/**
 * 缓存业务实体路径的映射信息
 * <p>
 * <strong>[约定]</strong>应通过 Spring 全局上下文获取唯一的一个 CacheableFieldPathInfoFetcher 实例对象。
 */
public class CacheableFieldPathInfoFetcher {

    /**
     * 获取 AbstractFieldPathInfo 子类的实例对象
     * 
     * @param rootEntityClass
     *            业务实体类
     * @param fieldPath
     *            字段描述路径
     */
    @Cacheable(value = "reflect", key = "'FieldPathInfo@' + #p0.name + '@' + #p1")
    public <T extends AbstractFieldPathInfo> T get(final Class<?> rootEntityClass, final String fieldPath) {
        Assert.notNull(rootEntityClass);
        Assert.hasLength(fieldPath);

        AbstractFieldPathInfo.RefPath path = new AbstractFieldPathInfo.RefPath(rootEntityClass, fieldPath);
        AbstractFieldPathInfo info = null;

        Class<?> concreteClass = null;
        // The one-to-many check comes first, so a leaf with both flags set becomes OneToManyInfo;
        // every other leaf falls back to SimpleFieldInfo.
        if (path.isLeafOneToMany()) {
            concreteClass = OneToManyInfo.class;
        } else if (path.isLeafManyToOne()) {
            concreteClass = ManyToOneInfo.class;
        } else {
            concreteClass = SimpleFieldInfo.class;
        }

        Constructor<?> ctor = null;

        try {
            ctor = concreteClass.getConstructor(AbstractFieldPathInfo.RefPath.class);
        } catch (Exception cause) {
            throw new IllegalArgumentException("can not find proper constructor of : " + concreteClass);
        }

        try {
            // Errors thrown by the subclass constructor are rethrown as IllegalArgumentException,
            // carrying the path and the cause.
            info = (AbstractFieldPathInfo) ctor.newInstance(path);
            return (T) info;
        } catch (Exception cause) {
            throw new IllegalArgumentException("can not resolve : " + path.toString(), cause);
        }
    }
}
