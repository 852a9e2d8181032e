/*
 * Registers the code-text beans after cache auto-configuration and binds settings under the
 * bralabex.codetext prefix. One CacheableCodeTextDbFetcher, created with this configuration, is
 * returned as both the CodeTextFetcher and the CodeTextCacheManipulater bean, so the two beans are
 * the same object. The project table definitions copy only the properties that are set, and the
 * central-cache listener is created only when the bound cache type is REDIS.
 */
package bralabex.data.boot;

import java.util.concurrent.ForkJoinPool;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.cache.CacheAutoConfiguration;
import org.springframework.boot.autoconfigure.cache.CacheType;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import bralabex.core.util.SpringContextUtils;
import bralabex.data.codetext.CodeTextCacheManipulater;
import bralabex.data.codetext.CodeTextFetcher;
import bralabex.data.codetext.ProjectCodeTextTableDefinitions;
import bralabex.data.codetext.support.CacheableCodeTextDbFetcher;
import bralabex.data.codetext.support.CentralCacheTableFetcherListener;

/**
 * CodeText配置类.
 */
@AutoConfigureAfter(CacheAutoConfiguration.class)
@Configuration
@EnableCaching
@EnableConfigurationProperties(CodeTextConfiguration.CodeTextProperties.class)
public class CodeTextConfiguration {
    private final CodeTextProperties codeTextProperties;
    /**
     * Created once per configuration instance and handed out by two bean methods; creating it
     * inside each method would give the fetcher and the manipulater separate objects.
     */
    private final CacheableCodeTextDbFetcher codetextFetcher = new CacheableCodeTextDbFetcher();

    public CodeTextConfiguration(CodeTextProperties codeTextProperties) {
        this.codeTextProperties = codeTextProperties;
    }

    /**
     * Reads "bralabex.codetext.cache" straight from the context. Its default, SIMPLE, differs from
     * the EHCACHE default of the bound CodeTextProperties.
     */
    static CacheType getCacheType(ApplicationContext applicationContext) {
        return SpringContextUtils.resolveProperty(applicationContext, "bralabex.codetext.cache", CacheType.class, CacheType.SIMPLE);
    }

    /**
     * Skipped if a CodeTextFetcher bean is already defined; otherwise it is the primary fetcher
     * for unqualified injection.
     */
    @ConditionalOnMissingBean
    @Primary
    @Bean
    public CodeTextFetcher codetextFetcher() {
        return codetextFetcher;
    }

    @ConditionalOnMissingBean
    @Bean
    public CodeTextCacheManipulater codetextCacheManipulater() {
        // Even when a custom fetcher replaces codetextFetcher(), this still returns the built-in
        // instance unless a manipulater bean also exists.
        return codetextFetcher;
    }

    @ConditionalOnMissingBean
    @Bean
    public ProjectCodeTextTableDefinitions projectCodeTextTableDefinitions() {
        ProjectCodeTextTableDefinitions definitions = new ProjectCodeTextTableDefinitions();
        // Each setter is called only for a non-null property, so unset properties keep whatever
        // defaults ProjectCodeTextTableDefinitions already holds.
        if (codeTextProperties.getAllInOneTableName() != null) {
            definitions.setAllInOneTableName(codeTextProperties.getAllInOneTableName());
        }
        if (codeTextProperties.getSelectFromAllInOneStatement() != null) {
            definitions.setSelectFromAllInOneStatement(codeTextProperties.getSelectFromAllInOneStatement());
        }
        if (codeTextProperties.getCodetextPackages() != null) {
            definitions.setCodetextPackages(codeTextProperties.getCodetextPackages());
        }
        return definitions;
    }

    /**
     * The pool that stores item tables into the central cache.
     */
    @ConditionalOnMissingBean
    @Bean
    public ForkJoinPool centralCacheForkJoinPool() {
        // Returns the JVM-wide common pool, which parallel streams and other common-pool users
        // share, not a pool of its own.
        return ForkJoinPool.commonPool();
    }

    @Bean
    public CentralCacheTableFetcherListener centralCacheTableFetcherListener() {
        // Only REDIS yields a listener; for every other cache type the method returns null. This
        // reads the bound property, whose default is EHCACHE, not getCacheType.
        return (codeTextProperties.getCache() == CacheType.REDIS) ? new CentralCacheTableFetcherListener() : null;
    }

    /**
     * codetext配置属性.
     */
    @ConfigurationProperties(prefix = "bralabex.codetext")
    public static class CodeTextProperties {
        /** 缓存方式 */
        private CacheType cache = CacheType.EHCACHE;
        /** 所有代码文本常量都放到统⼀表中，填写此表名 */
        private String allInOneTableName;
        /** 统⼀的代码⽂本常量表中取数据的查询语句 */
        private String selectFromAllInOneStatement;
        /** 要扫描的包路径 */
        private String codetextPackages;
        /** 中央缓存每批次加载的记录数，启用Redis时有效 */
        private int centralCacheBatchSize = 1000;

        public CacheType getCache() {
            return cache;
        }

        public void setCache(CacheType cache) {
            this.cache = cache;
        }

        public String getAllInOneTableName() {
            return allInOneTableName;
        }

        public void setAllInOneTableName(String allInOneTableName) {
            this.allInOneTableName = allInOneTableName;
        }

        public String getSelectFromAllInOneStatement() {
            return selectFromAllInOneStatement;
        }

        public void setSelectFromAllInOneStatement(String selectFromAllInOneStatement) {
            this.selectFromAllInOneStatement = selectFromAllInOneStatement;
        }

        public String getCodetextPackages() {
            return codetextPackages;
        }

        public void setCodetextPackages(String codetextPackages) {
            this.codetextPackages = codetextPackages;
        }

        public int getCentralCacheBatchSize() {
            return centralCacheBatchSize;
        }

        public void setCentralCacheBatchSize(int centralCacheBatchSize) {
            // Values of 1 or less are rejected when the property is bound, so the smallest
            // accepted batch is 2; the default is 1000.
            if (centralCacheBatchSize <= 1) {
                throw new IllegalArgumentException("[centralCacheBatchSize] must be greater than 1");
            }
            this.centralCacheBatchSize = centralCacheBatchSize;
        }
    }
}
