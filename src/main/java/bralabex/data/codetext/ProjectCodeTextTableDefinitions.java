/*
 * Spring bean that gathers the project's code-table definitions. After its properties are set, it
 * builds a default SELECT against the all-in-one table when none was given. Unless definitions
 * were injected, it then scans packages for CodeTextTableDefinition subclasses, creates one of
 * each and keys it by name. The packages come from codetextPackages or are derived from the
 * entity-scan or auto-configuration packages, which read the bean factory, so setBeanFactory must
 * run before the scan.
 */
package bralabex.data.codetext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.domain.EntityScanPackages;

import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;

public class ProjectCodeTextTableDefinitions implements InitializingBean,BeanFactoryAware {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private ConfigurableListableBeanFactory beanFactory;
	
	private String allInOneTableName;
	private String selectFromAllInOneStatement;
	
	private String codetextPackages;
	
	private Map<String,CodeTextTableDefinition> definitions;
	
	public ProjectCodeTextTableDefinitions() {
		
	}
	
	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		// The cast requires a ConfigurableListableBeanFactory, which the package lookups below
		// read from.
		this.beanFactory = (ConfigurableListableBeanFactory)beanFactory;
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

	public void setCodetextPackages(String codetextPackages) {
		this.codetextPackages = codetextPackages;
	}
	
	public Map<String,CodeTextTableDefinition> getDefinitions() {
		return definitions;
	}

	public void setDefinitions(Map<String,CodeTextTableDefinition> definitions) {
		this.definitions = definitions;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (selectFromAllInOneStatement == null) {
			// Uses bm_allInOne when no table name was set; the query filters by category through
			// the positional parameter ?1 and orders by code.
			selectFromAllInOneStatement = ZStringUtils.sb(80).append(" SELECT code AS CODE, text AS TEXT FROM ")
											.append(allInOneTableName != null ? allInOneTableName : "bm_allInOne")
											.append(" WHERE category = ?1 ORDER BY code ").toString();
		}
		// Injected definitions take precedence, and the scan runs only when none were set.
		if (definitions == null) {
			loadDefinitions();
		}
	}
	
	protected String[] resolveCodeTextPackages() {
		if (codetextPackages == null) {
			List<String> entityScans = EntityScanPackages.get(beanFactory).getPackageNames();
			// Auto-configuration packages are used only when no entity-scan package is declared
			// and they are registered.
			if (entityScans.isEmpty() && AutoConfigurationPackages.has(beanFactory)) {
				entityScans = AutoConfigurationPackages.get(beanFactory);
			}
			// For example, org.example.shop.domain becomes org/example/shop/codetext.
			List<String> pkgList = new ArrayList<String>(entityScans.size());
			for (String p : entityScans) {
				// Packages under bralabex. or not ending in .domain are skipped; for the others the
				// .domain suffix is cut and /codetext appended in path form.
				if (!p.startsWith("bralabex.") && p.endsWith(".domain")) {
					pkgList.add(new StringBuilder(p.substring(0,p.length() - ".domain".length()).replace('.', '/')).append("/codetext").toString());
				}
			}
			return pkgList.toArray(new String[pkgList.size()]);
		}
		return ZStringUtils.split(codetextPackages);
	}
	
	protected void loadDefinitions() {
		for (String pkg : resolveCodeTextPackages()) {
			List<Class> classList = ZReflectionUtils.getClassesUnderPackage(pkg);
			if (classList.size() > 0) {
				if (definitions == null) {
					// The map is created only once a package yields classes, and its size is taken
					// from that first list.
					definitions = new HashMap<String,CodeTextTableDefinition>(classList.size());
				}
				for (Class<?> cls : classList) {
					if (CodeTextTableDefinition.class.isAssignableFrom(cls)) {
						CodeTextTableDefinition definition = (CodeTextTableDefinition) ZReflectionUtils.newInstance(cls);
						// Keyed by getName(), so of two definitions with the same name the one
						// scanned last remains.
						definitions.put(definition.getName(),definition);
						if (logger.isDebugEnabled()) {
							logger.debug(cls.getName() + " CodeTextTableDefinition loaded");
						}
					}
				}
			}
		}
		// Makes getDefinitions return an empty map rather than null when nothing was found.
		if (definitions == null) {
			definitions = new HashMap<String,CodeTextTableDefinition>(2);
		}
	}

}
