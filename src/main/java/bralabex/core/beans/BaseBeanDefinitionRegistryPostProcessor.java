/*
 * Lets a subclass register fallback bean definitions during the registry post-processing phase,
 * before any bean is instantiated. Spring calls postProcessBeanDefinitionRegistry, which stores
 * the registry and then calls addDefaultBeanDefs. Inside that hook a subclass uses findBeanNameFor
 * to see whether a bean of a type already exists, doAddBeanDef to add one, and registerAlias to
 * give it more names. The helpers all read the registry field, so they only work from that hook
 * onward.
 */
package bralabex.core.beans;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Adds default bean definitions and aliases once every configuration class has registered its
 * beans. Subclasses say which in {@link #addDefaultBeanDefs()}.
 */
public abstract class BaseBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor, ApplicationContextAware {
	/**
	 * Null until postProcessBeanDefinitionRegistry runs; every helper below depends on it.
	 */
	protected BeanDefinitionRegistry registry;
	protected ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.context = applicationContext;
	}

	@Override
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
		this.registry = registry;
		// The registry must be stored before the hook runs, because the subclass's calls to the
		// helpers read it.
		addDefaultBeanDefs();
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
	}

	protected abstract void addDefaultBeanDefs();

	/** Registers the aliases of the bean that are not yet taken by a bean or an alias. */
	protected void registerAlias(String name, String... aliases) {
		for (String alias : aliases) {
			// An existing bean or alias keeps its name: if a bean "x" is already defined, alias
			// "x" is skipped for the new bean rather than taking the name over.
			if (!registry.containsBeanDefinition(alias) && !registry.isAlias(alias)) {
				registry.registerAlias(name, alias);
			}
		}
	}

	/**
	 * The name of a registered bean definition of that type (subtypes included), or null. Nothing
	 * is instantiated: types come from the definitions.
	 */
	protected String findBeanNameFor(Class<?> type, boolean includeNonSingletons) {
		// The cast needs the registry to also be a ConfigurableListableBeanFactory. The last
		// argument, false, stops FactoryBeans and factory methods from being initialised just to
		// learn their types.
		String[] names = ((ConfigurableListableBeanFactory) registry).getBeanNamesForType(type, includeNonSingletons, false);
		// When several definitions match, the first name the factory returns is used.
		return names.length > 0 ? names[0] : null;
	}

	protected GenericBeanDefinition doAddBeanDef(String name, Class<?> beanClass) {
		GenericBeanDefinition definition = new GenericBeanDefinition();
		definition.setBeanClass(beanClass);
		// a close() or shutdown() method of the bean is called when the context closes
		definition.setDestroyMethodName(AbstractBeanDefinition.INFER_METHOD);
		// The definition is returned so that the caller can still set more of it, such as
		// constructor arguments or scope, before any instance is made.
		registry.registerBeanDefinition(name, definition);
		return definition;
	}
}
