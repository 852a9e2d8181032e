/*
 * Base for a JPA configuration bound to one data source, with an ordinal that names its
 * persistence unit. createEntityManagerFactory and createTransactionManager both derive the unit
 * name from that same ordinal, so a transaction manager made here matches the factory made here.
 * Entity packages are read from the bean factory that Spring injects through setBeanFactory, so
 * getPackagesToScan works only after that callback. The properties may be plain JpaProperties or
 * an AbstractJpaProperties, which is converted once in the constructor.
 */
package bralabex.data.boot;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.domain.EntityScanPackages;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.autoconfigure.transaction.TransactionManagerCustomizers;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.JtaTransactionManager;
import org.springframework.util.StringUtils;

/**
 * Jpa配置基类.
 */
public abstract class AbstractJpaConfiguration implements BeanFactoryAware {
	private final DataSource dataSource;
	private final JpaProperties properties;
	private final JtaTransactionManager jtaTransactionManager;
	private final TransactionManagerCustomizers transactionManagerCustomizers;
	/**
	 * Set by the BeanFactoryAware callback rather than the constructor, so it stays null until
	 * Spring calls setBeanFactory.
	 */
	private ConfigurableListableBeanFactory beanFactory;
	private final int jpaConfigOrdinal;

	public AbstractJpaConfiguration(int jpaConfigOrdinal, DataSource dataSource, Object properties, ObjectProvider<JtaTransactionManager> jtaTransactionManager,
			ObjectProvider<TransactionManagerCustomizers> transactionManagerCustomizers) {
		this.jpaConfigOrdinal = jpaConfigOrdinal;
		this.dataSource = dataSource;
		// Any other object type fails the cast below with ClassCastException; null passes the cast
		// and leaves properties null, which getMappingResources tolerates.
		if (properties instanceof AbstractJpaProperties) {
			this.properties = ((AbstractJpaProperties) properties).toJpaProperties();
		} else {
			this.properties = (JpaProperties) properties;
		}
		// getIfAvailable yields null when no such bean exists, and a null manager makes isJta
		// false.
		this.jtaTransactionManager = jtaTransactionManager.getIfAvailable();
		this.transactionManagerCustomizers = transactionManagerCustomizers.getIfAvailable();
	}

	protected final DataSource getDataSource() {
		return this.dataSource;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		// A bean factory that is not a ConfigurableListableBeanFactory fails here with
		// ClassCastException.
		this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
	}

	protected PlatformTransactionManager createTransactionManager() {
		JpaTransactionManager transactionManager = new JpaTransactionManager();
		if (this.transactionManagerCustomizers != null) {
			// Customizers run before the unit name is set, so the name set next replaces any name
			// a customizer chose.
			this.transactionManagerCustomizers.customize(transactionManager);
		}
		transactionManager.setPersistenceUnitName(getPersistenceUnitName(jpaConfigOrdinal));
		return transactionManager;
	}

	@ConditionalOnMissingBean
	@Bean
	public JpaVendorAdapter jpaVendorAdapter() {
		return new HibernateJpaVendorAdapter();
	}

	public static String getPersistenceUnitName(int jpaConfigOrdinal) {
		// Ordinals 0, 1 and 2 give entityManagerFactory, entityManagerFactory1 and
		// entityManagerFactory2; any other ordinal is appended as is, so 5 gives
		// entityManagerFactory5 and -1 gives entityManagerFactory-1.
		switch (jpaConfigOrdinal) {
		case 0:
			return "entityManagerFactory";
		case 1:
			return "entityManagerFactory1";
		case 2:
			return "entityManagerFactory2";
		default:
			return "entityManagerFactory" + jpaConfigOrdinal;
		}
	}

	protected LocalContainerEntityManagerFactoryBean createEntityManagerFactory(EntityManagerFactoryBuilder factoryBuilder) {
		// The factory uses JTA only when a JtaTransactionManager bean was found at construction.
		return factoryBuilder.dataSource(this.dataSource).packages(getPackagesToScan()).mappingResources(getMappingResources()).jta(isJta()).persistenceUnit(getPersistenceUnitName(jpaConfigOrdinal)).build();
	}

	private String[] getMappingResources() {
		List<String> mappingResources = (this.properties != null) ? this.properties.getMappingResources() : null;
		// Null properties or a null list give a null array rather than an empty one.
		return (mappingResources != null) ? mappingResources.toArray(new String[mappingResources.size()]) : null;
	}

	protected String[] getPackagesToScan() {
		List<String> packages = EntityScanPackages.get(this.beanFactory).getPackageNames();
		// Explicit entity-scan packages win. Auto-configuration packages are used only when there
		// are none and such packages are registered; otherwise the result is an empty array.
		if (packages.isEmpty() && AutoConfigurationPackages.has(this.beanFactory)) {
			packages = AutoConfigurationPackages.get(this.beanFactory);
		}
		return StringUtils.toStringArray(packages);
	}

	protected JtaTransactionManager getJtaTransactionManager() {
		return this.jtaTransactionManager;
	}

	protected final boolean isJta() {
		if (jtaTransactionManager != null) {
			return true;
		}
		return false;
	}
}
