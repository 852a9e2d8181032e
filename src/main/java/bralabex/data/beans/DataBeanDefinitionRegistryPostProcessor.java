/*
 * Adds the data layer's default bean definitions on top of the core defaults, each only when no
 * matching bean already exists: an entity auditor, a read-write DAO with its aliases, a JPA
 * transaction manager, an ehcache-backed Spring cache manager, a code-text fetcher, a
 * field-path-info fetcher and a UUID entity converter. Every helper works on the inherited
 * `factory` and `registry` fields. The inherited `addBeanDefIfLocalAbsent` returns null when a
 * bean is already present, and several helpers stop there. After the superclass has post-processed
 * the factory, three context-refresh listeners are registered.
 */
package bralabex.data.beans;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.ManagedSet;
import org.springframework.cache.CacheManager;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

import bralabex.core.beans.CoreBeanDefinitionRegistryPostProcessor;
import bralabex.core.context.ContextRefreshEventPublisher;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.codetext.CodeTextFetcher;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.codetext.support.CacheableCodeTextDbFetcher;
import bralabex.data.codetext.support.ProjectCodeTextTableDefinitions;
import bralabex.data.domain.EntityAuditor;
import bralabex.data.domain.support.AbstractFieldPathInfo;
import bralabex.data.domain.support.CacheableFieldPathInfoFetcher;
import bralabex.data.domain.support.DefaultEntityAuditor;
import bralabex.data.domain.support.UuidEntityConverter;
import bralabex.data.jpa.CommonDao;
import bralabex.data.jpa.support.ReadWriteDao;
import bralabex.data.jpa.support.SimplePredicateBuilder;

/**
 * <p>
 * 增加的设置包括：
 * <ol>
 * <li> 增加EntityAuditor，缺省实现为DefaultEntityAuditor。</li>
 * <li> 如系统中的CommonDao实现中没有ReadWriteDao，则将ReadWriteDao也增加到系统</li>
 * <li> jpa的事务管理器transactionManager</li>
 * <li> ehcache的CacheManager和spring缓存框架使用的Cacheable的实现者EhCacheCacheManager</li>
 * <li> CodeTextFetcher接口的实现类CacheableCodeTextDbFetcher</li>
 * <li> CacheableFieldPathInfoFetcher</li>
 * </ol>
 */
public class DataBeanDefinitionRegistryPostProcessor extends CoreBeanDefinitionRegistryPostProcessor {

	/**
	 * Name used for the ehcache CacheManager definition when this class has to add one.
	 */
	public static final String EHCACHE_MGR_DEFAULT_NAME = "ehCacheManager";

	@Override
	protected void addDefaultBeanDefs() {
		// Core defaults are added first, so the checks below also see beans the core
		// post-processor registered.
		super.addDefaultBeanDefs();

		addBeanDefIfLocalAbsent(EntityAuditor.class, DefaultEntityAuditor.class);

		addCommonDaoIfNeed();

		addTxManagerDefIfLocalAbsent();

		addCacheManagerDefIfLocalAbsent();
		addCodeTextFetcherIfLocalAbsent();
		addBeanDefIfLocalAbsent(CacheableFieldPathInfoFetcher.class);
	}

	protected void addCommonDaoIfNeed() {
		// Only a CommonDao bean named exactly after ReadWriteDao's uncapitalized simple name
		// counts; a ReadWriteDao registered under another name leaves the flag false.
		String[] daoBeanNames = factory.getBeanNamesForType(CommonDao.class);
		String readWriteDaoName = ZStringUtils.uncapitalizeSimpleName(ReadWriteDao.class);
		boolean foundReadWriteDao = false;
		for (String name : daoBeanNames) {
			if (readWriteDaoName.equals(name)) {
				foundReadWriteDao = true;
				break;
			}
		}

		if (!foundReadWriteDao) {
			doAddBeanDef(readWriteDaoName, ReadWriteDao.class);
		}
		// The aliases are registered whether the DAO was found or just added, so "readOnlyDao",
		// "dao", "bizDao" and "commonDao" all resolve to the read-write DAO.
		registerAlias(readWriteDaoName, new String[] { "readOnlyDao", "dao", "bizDao", "commonDao" });
	}

	protected void addTxManagerDefIfLocalAbsent() {
		if (registry.containsBeanDefinition("transactionManager"))
			return;
		// A PlatformTransactionManager bean named "transactionManager" also blocks the default,
		// even if the registry holds no definition under that name.
		String[] txMgrNames = factory.getBeanNamesForType(PlatformTransactionManager.class);
		if (ZCollectionUtils.contains(txMgrNames, "transactionManager"))
			return;

		// The EntityManagerFactory is chosen in this order: the "readWriteEmf" definition, then
		// the first EMF bean name containing "#0", then the only EMF if exactly one exists. For
		// example, two EMFs named "a" and "b" match none of these and lead to the exception below.
		String defaultEmfBeanName = "readWriteEmf";
		if (!registry.containsBeanDefinition(defaultEmfBeanName)) {
			defaultEmfBeanName = null;
		}
		if (defaultEmfBeanName == null) {
			String[] emfBeanNames = factory.getBeanNamesForType(EntityManagerFactory.class);
			for (String n : emfBeanNames) {
				if (n.contains("#0")) {
					defaultEmfBeanName = n;
					break;
				}
			}
			if (defaultEmfBeanName == null && emfBeanNames.length == 1) {
				defaultEmfBeanName = emfBeanNames[0];
			}
		}
		if (defaultEmfBeanName == null) {
			throw new BeanCreationException("could not find default EntityManagerFactory");
		}

		GenericBeanDefinition txMgrBean = doAddBeanDef("transactionManager", JpaTransactionManager.class);
		MutablePropertyValues props = new MutablePropertyValues();
		// The EMF is wired by bean reference, so it is only resolved when the transaction manager
		// is created.
		props.add("entityManagerFactory", new RuntimeBeanReference(defaultEmfBeanName));
		txMgrBean.setPropertyValues(props);
	}

	@Override
	protected Object addCustomConverters(ManagedSet<Object> converters) {
		super.addCustomConverters(converters);

		// When no converter bean is found, one is registered under the uncapitalized simple name;
		// either way its reference is added to the set.
		String converterBeanName = findBeanNameFor(UuidEntityConverter.class, false);
		if (ZStringUtils.isEmpty(converterBeanName)) {
			converterBeanName = ZStringUtils.uncapitalizeSimpleName(UuidEntityConverter.class);
			doAddBeanDef(converterBeanName, UuidEntityConverter.class);
		}
		converters.add(new RuntimeBeanReference(converterBeanName));

		return converters;
	}

	protected void addCacheManagerDefIfLocalAbsent() {
		GenericBeanDefinition springCacheMgrBean = addBeanDefIfLocalAbsent(CacheManager.class, EhCacheCacheManager.class);
		// The Spring cache manager is already present, so no ehcache manager is added or wired.
		if (springCacheMgrBean == null) {// present
			return;
		}

		// 增加ehcache的CacheManager
		String ehcacheMgrBeanName = EHCACHE_MGR_DEFAULT_NAME;
		Class<?> ehcacheMgrClass = net.sf.ehcache.CacheManager.class;
		// If an ehcache CacheManager already exists, the first bean name of that type is used
		// instead of the default name.
		if (null == addBeanDefIfLocalAbsent(ehcacheMgrBeanName, ehcacheMgrClass, ehcacheMgrClass)) {
			ehcacheMgrBeanName = factory.getBeanNamesForType(ehcacheMgrClass)[0];
			factory.getBeanDefinition(ehcacheMgrBeanName);
		}

		ConstructorArgumentValues springCtorArgs = new ConstructorArgumentValues();
		// The ehcache manager reference becomes constructor argument 0 of EhCacheCacheManager.
		springCtorArgs.addIndexedArgumentValue(0, new RuntimeBeanReference(ehcacheMgrBeanName));
		springCacheMgrBean.setConstructorArgumentValues(springCtorArgs);
	}

	protected void addCodeTextFetcherIfLocalAbsent() {
		GenericBeanDefinition beanDef = addBeanDefIfLocalAbsent(CodeTextFetcher.class, CacheableCodeTextDbFetcher.class);
		if (beanDef == null) {// present
			return;
		}

		// 如存在ProjectCodeTextTableDefinitions则注入
		String setupBeanAndPropertyName = ZStringUtils.uncapitalizeSimpleName(ProjectCodeTextTableDefinitions.class);
		// The bean name doubles as the property name, so the fetcher's
		// projectCodeTextTableDefinitions setter receives the bean when it exists.
		if (factory.containsBean(setupBeanAndPropertyName)) {
			MutablePropertyValues props = new MutablePropertyValues();
			props.add(setupBeanAndPropertyName, new RuntimeBeanReference(setupBeanAndPropertyName));
			beanDef.setPropertyValues(props);
		}
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {
		super.postProcessBeanFactory(factory);
		// Listeners are added only after the superclass has finished processing the factory.
		ContextRefreshEventPublisher.addListener(new CodeTextUtils.ContextListener());
		ContextRefreshEventPublisher.addListener(new SimplePredicateBuilder.ContextListener());
		ContextRefreshEventPublisher.addListener(new AbstractFieldPathInfo.ContextListener());
	}

}
