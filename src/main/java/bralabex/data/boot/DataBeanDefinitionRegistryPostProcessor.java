/*
 * Fills in default bean definitions and aliases when the registry is post-processed. It adds the
 * dao and service aliases, an Ehcache CacheManager and a primary EhCacheCacheManager named
 * localCacheManager when none exists, and a codetextCacheManager alias chosen by the configured
 * codetext cache type. addDefaultBeanDefs runs the steps in a fixed order because the codetext
 * step looks up localCacheManager, which the step before it may have just created or aliased. Both
 * steps read and change the inherited registry.
 */
package bralabex.data.boot;

import net.sf.ehcache.CacheManager;

import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.autoconfigure.cache.CacheType;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.core.SimpleAliasRegistry;
import org.springframework.data.redis.cache.RedisCacheManager;

import bralabex.core.beans.BaseBeanDefinitionRegistryPostProcessor;
import bralabex.core.boot.InvalidConfigurationException;

/**
 * <p>Registers the default dao and service aliases, the local cache manager
 * and the cache manager used for codetext.</p>
 */
public class DataBeanDefinitionRegistryPostProcessor extends BaseBeanDefinitionRegistryPostProcessor {

    @Override
    protected void addDefaultBeanDefs() {
        // The first name is the target and each following name becomes an alias of it, so
        // injecting dao or bizDao yields the readWriteDao bean.
        registerAlias("readWriteDao", "dao", "readOnlyDao", "bizDao", "attachmentDao", "attachmentContentDao");
        registerAlias("service", "bizService");

        // Must run before the codetext step, whose local cache types fail unless localCacheManager
        // exists as a definition or an alias.
        addLocalCacheManagerIfNeed();
        handleCodeTextCacheManager();
    }

    private void addLocalCacheManagerIfNeed() {
        String ehBeanName = findBeanNameFor(CacheManager.class, true);
        // Either way a bean answers to ehCacheManager, which the localCacheManager definition
        // below takes as its constructor argument.
        if (ehBeanName != null) {
            registerAlias(ehBeanName, "ehCacheManager");
        } else {
            doAddBeanDef("ehCacheManager", CacheManager.class);
        }

        // A definition or alias supplied elsewhere wins over both fallbacks below.
        if (registry.containsBeanDefinition("localCacheManager")
                || registry.isAlias("localCacheManager")) {
            return; // already assigned
        }

        String ehCacheMgrName = findBeanNameFor(EhCacheCacheManager.class, true);
        if (ehCacheMgrName != null) {
            registerAlias(ehCacheMgrName, "localCacheManager");
            return;
        }

        // Last resort: wrap ehCacheManager as constructor argument 0 and mark the bean primary, so
        // unqualified injection of a cache manager resolves to it.
        GenericBeanDefinition localCacheMgrBean = doAddBeanDef("localCacheManager", EhCacheCacheManager.class);
        ConstructorArgumentValues argumentValues = new ConstructorArgumentValues();
        argumentValues.addIndexedArgumentValue(0, new RuntimeBeanReference("ehCacheManager"));
        localCacheMgrBean.setConstructorArgumentValues(argumentValues);
        localCacheMgrBean.setPrimary(true);
    }

    private void handleCodeTextCacheManager() {
        // handle the cache-manager for codetext
        CacheType cacheType = CodeTextConfiguration.getCacheType(context);
        switch (cacheType) {
            // All three local types reuse localCacheManager for codetext.
            case GENERIC:
            case EHCACHE:
            case SIMPLE:
                if (registry.containsBeanDefinition("localCacheManager")) {
                    registerAlias("localCacheManager", "codetextCacheManager");
                } else if (registry.isAlias("localCacheManager")) {
                    // Resolve an alias chain to its underlying bean name so the new alias points
                    // at the real bean rather than at another alias.
                    String originalBeanName = ((SimpleAliasRegistry) registry).canonicalName("localCacheManager");
                    registerAlias(originalBeanName, "codetextCacheManager");
                } else {
                    throw new InvalidConfigurationException(
                            "localCacheManager must be specified since the codetext are gonna be stored in local");
                }
                break;
            case REDIS:
                // Redis has no fallback: a RedisCacheManager bean must already be registered.
                String redisCacheMgrName = findBeanNameFor(RedisCacheManager.class, true);
                if (redisCacheMgrName == null) {
                    throw new InvalidConfigurationException(
                            "RedisCacheManager must be specified since the codetext are gonna be stored in redis");
                }
                registerAlias(redisCacheMgrName, "codetextCacheManager");
                break;
            default:
                // Any other type, such as NONE, stops startup with an error naming the supported
                // ones.
                throw new InvalidConfigurationException(cacheType + " cache is not supported for codetext, use " +
                        "REDIS, SIMPLE or EHCACHE instead.");
        }
    }
}
