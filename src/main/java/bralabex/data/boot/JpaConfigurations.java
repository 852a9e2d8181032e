/*
 * Configures JPA for up to three data sources. A Hibernate customizer fills in defaults the
 * application has not set. The primary configuration builds entityManagerFactory and
 * transactionManager for the default data source unless beans with those names already exist. Two
 * optional configurations, switched on by the 1. and 2. prefixed datasource url properties, build
 * entityManagerFactory1/transactionManager1 over dataSource1 and
 * entityManagerFactory2/transactionManager2 over dataSource2. All three delegate the building to
 * AbstractJpaConfiguration, passing an index, their data source and their bound JPA properties.
 */
package bralabex.data.boot;

import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateProperties;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.autoconfigure.transaction.TransactionManagerCustomizers;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.JtaTransactionManager;

/**
 * <p>The JPA configurations for the primary data source and the additional data sources.</p>
 */
@Configuration
public class JpaConfigurations {

    /** The default query timeout, if the query does not finish its work by this time, an exception is thrown. */
    public static final int DEFAULT_QUERY_TIMEOUT = 1000 * 20;

    /**
     * Each default is put only when absent, so any value the application configures explicitly is
     * kept.
     */
    @Bean
    public HibernatePropertiesCustomizer hibernatePropertiesCustomizer(final HibernateProperties hibernateProperties) {
        return new HibernatePropertiesCustomizer() {
            @Override
            public void customize(Map<String, Object> vendorProperties) {
                // With no physical strategy configured, use Hibernate's standard implementation,
                // which keeps logical table and column names unchanged.
                if (hibernateProperties.getNaming().getPhysicalStrategy() == null) {
                    vendorProperties.put("hibernate.physical_naming_strategy",
                            PhysicalNamingStrategyStandardImpl.INSTANCE);
                }
                if (!vendorProperties.containsKey("hibernate.transaction.flush_before_completion")) {
                    vendorProperties.put("hibernate.transaction.flush_before_completion", Boolean.FALSE);
                }
                // The default is 20000, which JPA reads as milliseconds, so queries time out after
                // 20 seconds unless another timeout is configured.
                if (!vendorProperties.containsKey("javax.persistence.query.timeout")) {
                    vendorProperties.put("javax.persistence.query.timeout", DEFAULT_QUERY_TIMEOUT);
                }
            }
        };
    }

    /**
     * Backs off entirely when an entityManagerFactory bean is already defined.
     */
    @ConditionalOnMissingBean(name = "entityManagerFactory")
    @EnableConfigurationProperties(JpaProperties.class)
    @Configuration
    static class PrimaryJpaConfiguration extends AbstractJpaConfiguration {

        public PrimaryJpaConfiguration(DataSource dataSource,
                                       JpaProperties properties,
                                       ObjectProvider<JtaTransactionManager> jtaTransactionManager,
                                       ObjectProvider<TransactionManagerCustomizers> transactionManagerCustomizers) {
            // Index 0 is passed here; the numbered configurations below pass 1 and 2 with their
            // own data sources.
            super(0, dataSource, properties, jtaTransactionManager, transactionManagerCustomizers);
        }

        /**
         * Primary, so unqualified injection of an entity manager factory or transaction manager
         * gets the default data source's beans; the numbered ones must be asked for by name.
         */
        @ConditionalOnMissingBean(name = "entityManagerFactory")
        @Primary
        @Bean
        public LocalContainerEntityManagerFactoryBean entityManagerFactory(EntityManagerFactoryBuilder factoryBuilder) {
            return createEntityManagerFactory(factoryBuilder);
        }

        @ConditionalOnMissingBean(name = "transactionManager")
        @Primary
        @Bean
        public PlatformTransactionManager transactionManager() {
            return createTransactionManager();
        }
    }

    /** Handle the multiple-datasource jpa configuration. */
    @ConditionalOnProperty(prefix = "1.spring.datasource", name = "url", havingValue = "")
    @EnableConfigurationProperties(Jpa1Configuration.Jpa1Properties.class)
    @Configuration
    static class Jpa1Configuration extends AbstractJpaConfiguration {

        /**
         * The class loads only when 1.spring.datasource.url is present and not false, since an
         * empty havingValue matches any other value; the data source is then taken from the bean
         * named dataSource1.
         */
        public Jpa1Configuration(@Qualifier("dataSource1") DataSource dataSource1,
                                 Jpa1Properties properties, ObjectProvider<JtaTransactionManager> jtaTransactionManager,
                                 ObjectProvider<TransactionManagerCustomizers> transactionManagerCustomizers) {
            super(1, dataSource1, properties, jtaTransactionManager, transactionManagerCustomizers);
        }

        /**
         * Not primary; Dao1 reaches it through the unit name entityManagerFactory1, and Service1
         * uses transactionManager1 by name.
         */
        @Bean
        public LocalContainerEntityManagerFactoryBean entityManagerFactory1(EntityManagerFactoryBuilder factoryBuilder) {
            return createEntityManagerFactory(factoryBuilder);
        }

        @Bean
        public PlatformTransactionManager transactionManager1() {
            return createTransactionManager();
        }

        /**
         * Binds the properties under 1.spring.jpa, kept apart from the primary spring.jpa ones.
         */
        @ConfigurationProperties("1.spring.jpa")
        static class Jpa1Properties extends AbstractJpaProperties {
        }
    }

    /** Handle the multiple-datasource jpa configuration. */
    @ConditionalOnProperty(prefix = "2.spring.datasource", name = "url", havingValue = "")
    @EnableConfigurationProperties(Jpa2Configuration.Jpa2Properties.class)
    @Configuration
    static class Jpa2Configuration extends AbstractJpaConfiguration {

        /**
         * Same as Jpa1Configuration, but gated on 2.spring.datasource.url and built over the bean
         * dataSource2.
         */
        public Jpa2Configuration(@Qualifier("dataSource2") DataSource dataSource2,
                                 Jpa2Properties properties, ObjectProvider<JtaTransactionManager> jtaTransactionManager,
                                 ObjectProvider<TransactionManagerCustomizers> transactionManagerCustomizers) {
            super(2, dataSource2, properties, jtaTransactionManager, transactionManagerCustomizers);
        }

        /**
         * Used by Dao2 and Service2 through the names entityManagerFactory2 and
         * transactionManager2.
         */
        @Bean
        public LocalContainerEntityManagerFactoryBean entityManagerFactory2(EntityManagerFactoryBuilder factoryBuilder) {
            return createEntityManagerFactory(factoryBuilder);
        }

        @Bean
        public PlatformTransactionManager transactionManager2() {
            return createTransactionManager();
        }

        /**
         * Binds the properties under 2.spring.jpa.
         */
        @ConfigurationProperties("2.spring.jpa")
        static class Jpa2Properties extends AbstractJpaProperties {
        }
    }
}
