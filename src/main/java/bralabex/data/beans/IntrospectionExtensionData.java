/*
 * Scans a bean class's properties once, during construction, for ManyToOneExtension and
 * SecondaryProperties annotations on getters, and keeps the results in three maps: property to
 * code-text table name, primary to its secondary properties, and secondary back to its primary.
 * Only init fills the maps; afterwards they are read through the getters. fetchManyToOneTableMap
 * turns the stored table names into CodeTextTable objects through the CodeTextUtils fetcher each
 * time it is called.
 */
package bralabex.data.beans;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.jpa.ManyToOneExtension;
import bralabex.data.jpa.SecondaryProperties;

/**
 * 对象内省补充信息数据.
 */
public final class IntrospectionExtensionData {
	/** ManyToOne名称映射 */
	private final Map<PropertyDescriptor, String> manyToOneTableNameMap = new HashMap<>();
	/** 从属属性 */
	private final Map<PropertyDescriptor, PropertyDescriptor[]> primarySecondariesMap = new HashMap<>();
	/** 主属性 */
	private final Map<PropertyDescriptor, PropertyDescriptor> secondaryPrimaryMap = new HashMap<>();
	/**
	 * Introspection results for the bean class, used both to list the properties and to look up
	 * secondary properties by name.
	 */
	private final CachedIntrospectionResultsProxy proxy;

	public IntrospectionExtensionData(Class<?> beanClass) {
		this.proxy = CachedIntrospectionResultsProxy.forClass(beanClass);
		// init reads proxy, so it must run after the field is assigned.
		init();
	}

	@Override
	public String toString() {
		return new StringBuilder(getBeanClass().getSimpleName()).append(" ").append(getClass().getSimpleName()).toString();
	}

	public CachedIntrospectionResultsProxy getProxy() {
		return proxy;
	}

	public Class<?> getBeanClass() {
		return proxy.getBeanClass();
	}

	private void init() {
		for (PropertyDescriptor property : proxy.getPropertyDescriptors()) {
			Method getter = property.getReadMethod();
			// Only read-write properties are considered, so an annotation on the getter of a
			// read-only property is ignored.
			if (getter == null || property.getWriteMethod() == null) {
				continue;
			}

			ManyToOneExtension manyToOneExtension = getter.getAnnotation(ManyToOneExtension.class);
			// An empty oneCodeTextTable value counts as no table, and the property is left out of
			// the map.
			if (manyToOneExtension != null && manyToOneExtension.oneCodeTextTable().length() > 0) {
				manyToOneTableNameMap.put(property, manyToOneExtension.oneCodeTextTable());
			}

			SecondaryProperties sps = getter.getAnnotation(SecondaryProperties.class);
			if (sps != null) {
				String[] spNames = sps.value();
				PropertyDescriptor[] spArray = new PropertyDescriptor[spNames.length];
				for (int spIndex = 0; spIndex < spNames.length; ++spIndex) {
					spArray[spIndex] = proxy.getPropertyDescriptor(spNames[spIndex], true);
					// If two primaries list the same secondary, both arrays hold it, but the
					// reverse map keeps only the primary processed last.
					secondaryPrimaryMap.put(spArray[spIndex], property);
				}
				primarySecondariesMap.put(property, spArray);
			}
		}
	}

	public Map<PropertyDescriptor, CodeTextTable> fetchManyToOneTableMap() {
		if (manyToOneTableNameMap.isEmpty()) {
			// With no many-to-one tables this returns the shared empty map; otherwise it builds a
			// new map and looks up every table again on each call.
			return Collections.emptyMap();
		}
		Map<PropertyDescriptor, CodeTextTable> map = new HashMap<>(manyToOneTableNameMap.size());
		for (Entry<PropertyDescriptor, String> entry : manyToOneTableNameMap.entrySet()) {
			map.put(entry.getKey(), CodeTextUtils.getFetcher().get(entry.getValue()));
		}
		return map;
	}

	public Map<PropertyDescriptor, PropertyDescriptor[]> getPrimarySecondariesMap() {
		// Returns the live internal map, not a copy, so changes made through it alter this object.
		return primarySecondariesMap;
	}

	public PropertyDescriptor[] getSecondaryProperties(PropertyDescriptor primary) {
		// Null when the property has no SecondaryProperties annotation.
		return primarySecondariesMap.get(primary);
	}

	public PropertyDescriptor getPrimaryProperty(PropertyDescriptor secondary) {
		return secondaryPrimaryMap.get(secondary);
	}

	/**
	 * Package-private; the fetcher uses it to decide whether an extension is built at all.
	 */
	boolean isEmpty() {
		if (manyToOneTableNameMap.isEmpty()
				&& primarySecondariesMap.isEmpty()
				&& secondaryPrimaryMap.isEmpty()
		) {
			return true;
		}
		return false;
	}
}
