/*
 * Fills in the configuration of a Spring JPA entity manager factory before the superclass builds
 * it. It locates a DataSource bean, names the persistence unit, merges the user's JPA properties
 * with defaults, and installs a Hibernate vendor adapter and dialect when none is set. It can also
 * register *.hbm.xml files found at the classpath root. Beans it refers to are looked up by names
 * derived from this bean's own name. afterPropertiesSet runs every step in a fixed order over
 * fields filled by Spring setters, then calls the superclass.
 */
package bralabex.data.jpa;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.persistenceunit.DefaultPersistenceUnitManager;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.jta.JtaTransactionManager;
import org.springframework.util.ClassUtils;

import bralabex.core.beans.ZBeanUtils;
import bralabex.core.util.SpringContextUtils;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.util.ZDataUtils;

/**
 * 自定义的LocalContainerEntityManagerFactoryBean, 自动补全dataSource、jpaProperties、方言等配置.
 */
public class ZEntityManagerFactoryBean extends LocalContainerEntityManagerFactoryBean
	implements ApplicationContextAware {
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Injected by Spring through setApplicationContext; the JTA check, data source lookup,
	 * property lookup and profile check all read it, so it must be set before afterPropertiesSet.
	 */
	protected ApplicationContext context;
	
	/**
	 * The bean name as given to setBeanName; it decides the lookup prefix for referenced beans,
	 * the default unit name and the toString fallback.
	 */
	protected String beanName2;
	protected String dbPlatform;
	protected String dialect;
	/**
	 * Set by guessIsLocalDev and read only by handleJpaProperties.
	 */
	protected boolean isLocalDev;
	/**
	 * True when the context holds at least one JtaTransactionManager bean; it makes
	 * ensureDataSource call setJtaDataSource instead of setDataSource.
	 */
	protected boolean useJta;
	protected String[] packagesToScan;
	/**
	 * When true, autoLoadMappingOverrides scans the classpath even if the user chose a bean name.
	 */
	protected boolean loadEmFileForcibly;
	
	@Override
	public String toString() {
		// Falls back to the bean name when the unit name is null or empty, giving e.g.
		// "ZEntityManagerFactoryBean[readWriteEmf]".
		String readableName = getPersistenceUnitName();
		if (readableName == null || readableName.isEmpty() ) {
			readableName = beanName2;
		}
		return new StringBuilder().append("ZEntityManagerFactoryBean[").append(readableName).append("]").toString();
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}
	
	public void setLoadEmFileForcibly(boolean loadEmFileForcibly) {
		this.loadEmFileForcibly = loadEmFileForcibly;
	}
	
	@Override
	public void setBeanName(String name) {
		super.setBeanName(name);
		beanName2 = name;
	}
	
	// keep a copy for afterPropertiesSet
	@Override
	public void setPackagesToScan(String... packagesToScan) {
		super.setPackagesToScan(packagesToScan);
		this.packagesToScan = packagesToScan;
	}
	
	/**
	 * dialect、dbPlatform二选一即可.
	 * dbPlatform以字符串形式指定代表一个方言.
	 */
	public void setDbPlatform(String dbPlatform) {
		this.dbPlatform = dbPlatform;
	}
	
	/**
	 * 直接指定方言
	 */
	public void setDialect(String dialect) {
		this.dialect = dialect;
	}
	
	@Override
	public void afterPropertiesSet() throws PersistenceException {
		// Runs before the persistence unit is read, which the superclass does first. Order matters. useJta must be known before ensureDataSource picks the JTA or plain
		// setter, and isLocalDev before handleJpaProperties reads it. User properties must be
		// loaded before the vendor adapter, because vendor and dialect values are only added when
		// a key is absent.
		checkJtaUsage();
		ensureDataSource();
		
		setPersistenceUnitNameIfNeed();
		
		guessIsLocalDev();
		handleJpaProperties();
		
		handleJpaVendorAdapter();
		
		autoLoadMappingOverrides();
		
		// Reaches the superclass's internal manager through reflection and clears its default root
		// location.
		getSuperDefaultPum().setDefaultPersistenceUnitRootLocation(null);
		// 未指定packagesToScan时, 用一个不存在的包名
		if (packagesToScan == null || packagesToScan.length == 0) {
			// The timestamp makes the package name unlikely to exist, e.g. "mockgroup.pkg"
			// followed by the current milliseconds.
			getSuperDefaultPum().setPackagesToScan(
					new String[] { "mockgroup.pkg" + System.currentTimeMillis() });
		}
		
		// The superclass then builds the factory from everything prepared above.
		super.afterPropertiesSet();
	}
	
	/**
	 * 通过反射获取父类的internalPersistenceUnitManager
	 */
	protected DefaultPersistenceUnitManager getSuperDefaultPum() {
		try {
			// Any exception while finding or reading the field is swallowed, and the
			// IllegalStateException below is thrown instead.
			Field field = ZReflectionUtils.findField(getClass().getSuperclass(), "internalPersistenceUnitManager");
			field.setAccessible(true);
			return (DefaultPersistenceUnitManager) field.get(this);
		} catch (Exception e) {
		}
		throw new IllegalStateException("failed to get DefaultPersistenceUnitManager from super class");
	}
	
	protected void checkJtaUsage() {
		String[] names = context.getBeanNamesForType(JtaTransactionManager.class);
		useJta = names != null && names.length > 0;
	}
	
	protected void ensureDataSource() {
		// A data source the user set explicitly is kept and no lookup happens.
		if (getDataSource() != null) {
			return;
		}
		
		// For a bean named "emf_xxx" the lookups are "emf_xxx_dataSource-jndi", then
		// "emf_xxx_dataSource", then any DataSource bean by type; an anonymous bean tries
		// "dataSource-jndi" and "dataSource" first.
		String dsBeanNamePrefix = getRefBeanNamePrefix();
		DataSource ds = null;
		if (ds == null) {
			// from JNDI
			ds = ZBeanUtils.findBean(context, dsBeanNamePrefix + "dataSource-jndi", DataSource.class);
		}
		if (ds == null) {
			ds = ZBeanUtils.findBean(context, dsBeanNamePrefix + "dataSource", DataSource.class);
		}
		if (ds == null) {
			// in case it didn't match the bean name prefix
			ds = ZBeanUtils.findBean(context, DataSource.class);
		}
		
		if (ds != null) {
			if (useJta) {
				setJtaDataSource(ds);
			} else {
				setDataSource(ds);
			}
		} else {
			throw new BeanCreationException("[dataSource] is required but not found");
		}
	}
	
	/**
	 * return true if user specifies bean name, e.g.
	 * <bean id="emf_xxx" class="...ZEntityManagerFactoryBean"/>
	 */
	protected boolean userSpecifiesBeanName() {
		// Spring gives anonymous beans generated names such as "fully.qualified.ClassName#0", so a
		// name without that prefix was chosen by the user.
		return !beanName2.startsWith(getClass().getName() + "#");
	}
	
	protected String getRefBeanNamePrefix() {
		// "emf_xxx" gives the prefix "emf_xxx_"; an anonymous bean gives the empty prefix.
		return userSpecifiesBeanName() ? (beanName2 + "_") : "";
	}
	
	protected void setPersistenceUnitNameIfNeed() {
		if (!ZStringUtils.isEmpty(getPersistenceUnitName())) {
			return;
		}
		
		String punitName = null;
		if (userSpecifiesBeanName()) {
			punitName = beanName2;
		} else {
			punitName = "readWriteEmf";
		}
		setPersistenceUnitName(punitName);
	}
	
	protected void handleJpaProperties() {
		String jpaPropsBeanName = getRefBeanNamePrefix() + "jpaProperties";
		// The bean may be a Properties or any other Map; Properties go through setJpaProperties,
		// other maps through setJpaPropertyMap.
		Map userDefined = ZBeanUtils.findBean(context, jpaPropsBeanName);
		if (userDefined != null) {
			if (userDefined instanceof Properties) {
				setJpaProperties((Properties) userDefined);
			} else {
				setJpaPropertyMap(userDefined);
			}
		}
		
		// 去掉配置中的hbm2ddl设置
		getJpaPropertyMap().remove("hibernate.hbm2ddl.auto");
		
		// 如果不是线上, 开启SQL简单格式化.
		if (isLocalDev) {
			// Added only if absent, so a user value such as false is kept.
			putDefaultJpaProperty("hibernate.format_sql", true);
		} else {
			// Outside local development, formatting and SQL logging are dropped even if the user
			// set them.
			getJpaPropertyMap().remove("hibernate.format_sql");
			getJpaPropertyMap().remove("hibernate.show_sql");
		}
		
		// COMMIT is only a default; a user-supplied flush mode wins.
		putDefaultJpaProperty("org.hibernate.flushMode", "COMMIT");
	}
	
	private void guessIsLocalDev() {
		isLocalDev = SpringContextUtils.notReleaseProfile(context);
	}
	
	protected void putDefaultJpaProperty(String key, Object defaultValue) {
		// containsKey means a key that is present with a null value still blocks the default.
		if (!getJpaPropertyMap().containsKey(key)) {
			getJpaPropertyMap().put(key, defaultValue);
		}
	}
	
	/**
	 * If no JpaVendorAdapter is set, use a HibernateJpaVendorAdapter and copy its
	 * persistence provider, jpa properties, interfaces and JpaDialect.
	 */
	protected void handleJpaVendorAdapter() {
		JpaVendorAdapter jpaVendorAdapter = getJpaVendorAdapter();
		if (jpaVendorAdapter != null) {
			return;
		}
		
		jpaVendorAdapter = new HibernateJpaVendorAdapter();
		setJpaVendorAdapter(jpaVendorAdapter);
		
		// dialect first, so that the vendor's properties don't override hibernate.dialect
		determineDialect();
		
		setPersistenceProvider(jpaVendorAdapter.getPersistenceProvider());
		// Vendor properties are copied only for absent keys, so user values and the dialect set
		// just above take precedence.
		Map<String, ?> vendorPropertyMap = jpaVendorAdapter.getJpaPropertyMap();
		if (vendorPropertyMap != null) {
			for (Map.Entry<String, ?> entry : vendorPropertyMap.entrySet()) {
				if (!getJpaPropertyMap().containsKey(entry.getKey()) ) {
					getJpaPropertyMap().put(entry.getKey(), entry.getValue());
				}
			}
		}
		// Falls back to the standard JPA interface when the vendor's interface is not visible from
		// the bean class loader.
		if (ClassUtils.isVisible(
				jpaVendorAdapter.getEntityManagerFactoryInterface(), getBeanClassLoader())) {
			setEntityManagerFactoryInterface(
					jpaVendorAdapter.getEntityManagerFactoryInterface());
		} else {
			setEntityManagerFactoryInterface(EntityManagerFactory.class);
		}
		
		if (ClassUtils.isVisible(
				jpaVendorAdapter.getEntityManagerInterface(), getBeanClassLoader())) {
			setEntityManagerInterface(
					jpaVendorAdapter.getEntityManagerInterface());
		} else {
			setEntityManagerInterface(EntityManager.class);
		}
		
		setJpaDialect(jpaVendorAdapter.getJpaDialect());
	}
	
	/**
	 * decide dialect
	 */
	protected void determineDialect() {
		// Precedence is: a dialect already in the JPA properties, then the dialect setter, then
		// dbPlatform, then a guess from the data source.
		if (getJpaPropertyMap().containsKey("hibernate.dialect")) {
			return; // already set
		}
		
		if (ZStringUtils.notEmpty(dialect)) {
			getJpaPropertyMap().put("hibernate.dialect", dialect);
			return;
		}
		
		// 由dbPlatform或dataSource推断方言
		Class<?> dialectClass = null;
		if (ZStringUtils.hasText(dbPlatform)) {
			// An unknown dbPlatform stops bean creation instead of falling through to the data
			// source guess.
			dialectClass = ZDataUtils.determineDialectClass(dbPlatform);
			if (dialectClass == null) {
				throw new BeanCreationException("cannot resolve dbPlatform : " + dbPlatform);
			}
		} else {
			// The keyword comes from the data source's driverClass getter, or its url getter when
			// there is no driverClass getter, and may be null.
			dialectClass = ZDataUtils.determineDialectClass(getDbPlatformKeywordByDataSource());
			if (dialectClass == null) {
				throw new BeanCreationException("cannot guess Dialect by dataSource");
			}
		}
		getJpaPropertyMap().put("hibernate.dialect", dialectClass.getName());
	}
	
	/**
	 * Reads 'driverClass', or else 'url', from the dataSource.
	 * @return the value, or null if it cannot be read
	 */
	protected String getDbPlatformKeywordByDataSource() {
		Class<?> dataSourceClass = getDataSource().getClass();
		// A pool exposing getDriverClass yields the driver class name; the url getter is tried
		// only when that getter is absent.
		Method keyPropertyGetter = ZReflectionUtils.getGetter(dataSourceClass, "driverClass", false);
		
		if (keyPropertyGetter == null) {
			keyPropertyGetter = ZReflectionUtils.getGetter(dataSourceClass, "url", false);
		}
		
		String keyword = null;
		if (keyPropertyGetter != null) {
			try {
				// Any failure while calling the getter leaves the keyword null, which
				// determineDialect turns into a creation error if no dialect is found.
				keyword = (String) keyPropertyGetter.invoke(getDataSource());
			} catch (Exception e) {
			}
		}
		return keyword;
	}
	
	/*
	 * 扫描classpath根目录下的*.hbm.xml, 作为mapping resources.
	 */
	protected void autoLoadMappingOverrides() {
		// Anonymous beans always scan; named beans scan only when loadEmFileForcibly is set.
		if (userSpecifiesBeanName() && (!loadEmFileForcibly)) {
			return;
		}
		
		// Asking for the empty resource name yields the classpath root, or null when it cannot be
		// found, in which case nothing is registered.
		URL classpathUrl = ZReflectionUtils.getDefaultClassLoader().getResource("");
		
		if (classpathUrl == null) {
			return;
		}
		
		List<String> overridings = null;
		try {
			// Decoding turns escapes in the URL path into real characters, e.g.
			// "/app/my%20dir/classes/" becomes "/app/my dir/classes/".
			File dir = new File(URLDecoder.decode(classpathUrl.getPath(), "UTF-8"));
			if (logger.isInfoEnabled()) {
				logger.info("scan [{}] to find mapping overridings", dir.getAbsolutePath());
			}
			// listFiles returns null when the path is not a readable directory, so nothing is
			// added then.
			File[] fs = dir.listFiles();
			if (fs != null) {
				for (File file : fs) {
					// Only files directly in the root are checked; subdirectories are not
					// searched.
					if (file.isFile()) {
						String fileName = file.getName();
						// The match ignores case, so "User.HBM.XML" is included.
						if (ZStringUtils.endsWithIgnoreCase(fileName, ".hbm.xml")) {
							// The list is created on first match, so null afterwards means no file
							// was found.
							overridings = ZCollectionUtils.createIfNull(overridings, 2);
							overridings.add(fileName);
						}
					}
				}
			}
		}catch (Exception e) {
			// Scan errors are logged, not thrown; names collected before the failure are still
			// registered below.
			if (logger.isErrorEnabled()) {
				logger.error("failed to scan webapp root dir : " + classpathUrl.toString(), e);
			}
		}
		
		if (overridings != null) {
			if (logger.isInfoEnabled()) {
				logger.info("found mapping overridings : " + overridings.toString());
			}
			// Bare file names are passed, so they resolve as resources relative to the classpath
			// root.
			setMappingResources(overridings.toArray(new String[overridings.size()]));
		}

	}
	
}
