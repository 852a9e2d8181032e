/*
 * Defines the primary data source, DAO and service beans, plus two optional extra sets for data
 * sources configured under the 1. and 2. property prefixes. Each set pairs a Hikari data source
 * built from its own properties with a DAO, a ServiceRequirement and a CommonService. Beans of the
 * default set are marked primary, so unqualified injection resolves to them. Every data source is
 * built through createDataSource, which accepts either Boot's DataSourceProperties or an
 * AbstractDataSourceProperties.
 */
package bralabex.data.boot;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import bralabex.data.boot.support.Dao1;
import bralabex.data.boot.support.Dao2;
import bralabex.data.boot.support.Service1;
import bralabex.data.boot.support.Service2;
import bralabex.data.jpa.CommonDao;
import bralabex.data.jpa.support.ReadWriteDao;
import bralabex.data.service.CommonService;
import bralabex.data.service.ServiceRequirement;
import bralabex.data.service.support.CommonServiceImpl;

@Configuration
public class DataAccessConfigurations {
    @ConditionalOnMissingBean(name = "dataSource")
    @ConfigurationProperties(prefix = "spring.datasource.hikari")
    @Primary
    @Bean
    public HikariDataSource dataSource(DataSourceProperties properties) {
        return createDataSource(properties, HikariDataSource.class);
    }

    /**
     * The builder is chosen by the properties type, and any type other than these two throws
     * ClassCastException. The result is cast unchecked to the caller's T, so T must be a supertype
     * of the requested type.
     */
    protected static <T> T createDataSource(Object properties, Class<? extends DataSource> type) {
        Object ds = null;
        if (properties instanceof AbstractDataSourceProperties) {
            ds = ((AbstractDataSourceProperties) properties).initializeDataSourceBuilder().type(type).build();
        } else {
            ds = ((DataSourceProperties) properties).initializeDataSourceBuilder().type(type).build();
        }
        return (T) ds;
    }

    @ConditionalOnMissingBean(name = "readWriteDao")
    @Primary
    @Bean
    public CommonDao readWriteDao() {
        return new ReadWriteDao();
    }

    /**
     * Unlike the DAO, this bean and service() have no missing-bean condition and are always
     * registered.
     */
    @Primary
    @Bean
    public ServiceRequirement serviceRequirement() {
        return new ServiceRequirement();
    }

    @Primary
    @Bean
    public CommonService service() {
        return new CommonServiceImpl();
    }

    /**
     * 多数据源-1.
     */
    @ConditionalOnProperty(prefix = "1.spring.datasource", name = "url", havingValue = "")
    @EnableConfigurationProperties(Dao1Configuration.DataSource1Properties.class)
    @Configuration
    static class Dao1Configuration {
        /**
         * This nested set is active only when 1.spring.datasource.url is set to a value other than
         * false, as the empty havingValue requires. Its pool binds under its own hikari prefix,
         * separate from the primary pool.
         */
        @ConditionalOnMissingBean(name = "dataSource1")
        @ConfigurationProperties(prefix = "1.spring.datasource.hikari")
        @Bean
        public HikariDataSource dataSource1(DataSource1Properties properties) {
            return createDataSource(properties, HikariDataSource.class);
        }

        /**
         * As an AbstractDataSourceProperties, it takes the first branch of createDataSource.
         */
        @ConfigurationProperties("1.spring.datasource")
        static class DataSource1Properties extends AbstractDataSourceProperties {

        }

        /**
         * Not primary, so these beans must be picked by name or by a more specific type.
         */
        @Bean
        public CommonDao dao1() {
            return new Dao1();
        }

        @Bean
        public ServiceRequirement serviceRequirement1() {
            return new Service1.ServiceRequirement1();
        }

        @Bean
        public CommonService service1() {
            return new Service1();
        }
    }

    /**
     * 多数据源-2.
     */
    @ConditionalOnProperty(prefix = "2.spring.datasource", name = "url", havingValue = "")
    @EnableConfigurationProperties(Dao2Configuration.DataSource2Properties.class)
    @Configuration
    static class Dao2Configuration {
        /**
         * Mirrors the first extra set: it is active only when 2.spring.datasource.url is set to a
         * value other than false, and its pool binds under the 2. hikari prefix.
         */
        @ConditionalOnMissingBean(name = "dataSource2")
        @ConfigurationProperties(prefix = "2.spring.datasource.hikari")
        @Bean
        public HikariDataSource dataSource2(DataSource2Properties properties) {
            return createDataSource(properties, HikariDataSource.class);
        }

        @ConfigurationProperties("2.spring.datasource")
        static class DataSource2Properties extends AbstractDataSourceProperties {

        }

        @Bean
        public CommonDao dao2() {
            return new Dao2();
        }

        @Bean
        public ServiceRequirement serviceRequirement2() {
            return new Service2.ServiceRequirement2();
        }

        @Bean
        public CommonService service2() {
            return new Service2();
        }
    }
}
