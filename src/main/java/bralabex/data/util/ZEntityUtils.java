/*
 * Helpers for entities whose identity is a string id: building entity instances from ids alone,
 * collecting ids back from a group of entities, filling null numeric properties with zero and
 * copying properties through a `DefaultEntityCopier`. The id helpers accept loosely typed input (a
 * single string, a string array or a collection) and reject anything else with
 * `IllegalArgumentException`.
 */
package bralabex.data.util;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.util.WamUtils;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;

abstract public class ZEntityUtils {

	/**
	 * 性能较差，有且只代码初始化的时候调用 <br>
	 * 根据id和entityClass创建新的entity instance
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newEntityWithId(Class<?> entityClass, String id) {

		// concrete class or proxy class
		UuidEntity entity = (UuidEntity)ZReflectionUtils.newInstance(WamUtils.findConcreteClass(entityClass));
		entity.setId(id);

		return (T)entity;
	}

	/**
	 * 性能较差，有且只代码初始化的时候调用 <br>
	 * 根据ids和entityClass创建新的entity instances
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> newEntitiesWithIds(Class<T> entityClass, Object ids) {

		List<T> entities = null;

		String[] args = null;
		if(ids instanceof String) {
			String s = ids.toString();
			// An empty string leaves `args` null, and because a string is not a `Collection`, the
			// call then ends in the `IllegalArgumentException` below.
			if(s.isEmpty() == false) {
				args = ZStringUtils.split(s);
			}
		} else if(ids instanceof String[]) {
			args = (String[])ids;
		}

		if(args != null) {
			entities = new ArrayList<>(args.length);

			for(String id : args) {
				entities.add(newEntityWithId(entityClass, id));
			}
			return entities;
		} else if(ids instanceof Collection) {
			Collection<Object> _ids = (Collection<Object>)ids;

			entities = new ArrayList<>(_ids.size());

			for(Object id : _ids) {
				// Collection elements of any type are turned into ids by `toString`.
				entities.add(newEntityWithId(entityClass, id.toString()));
			}
			return entities;
		}

		throw new IllegalArgumentException("unsupported ids: " + ids + ", only String, String[], Collection are acceptable");
	}

	@SuppressWarnings("unchecked")
	public static String joinIds(Object entities) {
		if(entities == null) return null;

		Collection<Object> entityCol = null;
		if(entities instanceof Collection) {
			entityCol = (Collection<Object>)entities;
		} else if(entities instanceof Object[]) {
			entityCol = Arrays.asList((Object[])entities);
		} else {
			throw new IllegalArgumentException("can't join ids against entities: " + entities);
		}

		StringBuilder ids = new StringBuilder(entityCol.size()*40);

		int i = -1;
		for(Object e : entityCol) {
			i++;

			// A comma is written before every element but the first, so an element with no id
			// leaves an empty slot; for example an entity with id "a", a non-entity and an entity
			// with id "b" give "a,,b".
			if(i > 0) ids.append(",");

			String id = null;
			if(e instanceof UuidEntity) {
				id = ((UuidEntity)e).getId();
			}

			if(id != null) {
				ids.append(id);
			}
		}

		return ids.toString();
	}

	@SuppressWarnings("unchecked")
	public static String[] getIds(Object entities) {
		if(entities == null) return null;

		Collection<Object> entityCol = null;
		if(entities instanceof Collection) {
			entityCol = (Collection<Object>)entities;
		} else if(entities instanceof Object[]) {
			entityCol = Arrays.asList((Object[])entities);
		} else {
			throw new IllegalArgumentException("can't get id array against entities: " + entities);
		}

		// The result has one slot per element in input order, and a slot stays null when its
		// element is not a `UuidEntity`.
		String[] ids = new String[entityCol.size()];

		int i = -1;
		for(Object e : entityCol) {
			i++;

			if(e instanceof UuidEntity) {
				ids[i] = ((UuidEntity)e).getId();
			}
		}

		return ids;
	}

	public static void initNumberProperties(Object bean) {
		initNumberProperties(bean, null);
	}

	/**
	 * 1.Number属性。<br>
	 * 2.当前属性值为null。<br>
	 * 赋值默认值。<br>
	 * see {@link BigDecimal#ZERO}。
	 */
	@SuppressWarnings("unchecked")
	public static void initNumberProperties(Object bean, Object ignoredPropertyNames) {
		Set<String> ignoreds = null;
		if(ignoredPropertyNames != null) {
			// The ignore list may be a `Set` or a `String[]`; any other type is disregarded, and
			// then no property is skipped.
			if(ignoredPropertyNames instanceof Set) {
				ignoreds = (Set<String>)ignoredPropertyNames;
			} else if(ignoredPropertyNames instanceof String[]) {
				ignoreds = ZCollectionUtils.stringSet(ignoredPropertyNames);
			}
		}

		CachedIntrospectionResultsProxy crr = CachedIntrospectionResultsProxy.forClass(bean.getClass());

		for(PropertyDescriptor pd : crr.getPropertyDescriptors()) {
			Class<?> pt = pd.getPropertyType();

			// Only property types assignable to `Number` reach this point, so properties declared
			// with primitive number types are left alone.
			if(Number.class.isAssignableFrom(pt)) {
				if(ignoreds != null && ignoreds.contains(pd.getName())) continue;

				Object rawValue = ZReflectionUtils.getPropertyValue(bean, pd);

				// Only null values are replaced; for example a null `Integer` becomes 0, while a
				// null `Float` hits the `continue` and stays null.
				if(rawValue == null) {
					if(pt == double.class || pt == Double.class) {
						rawValue = 0d;
					} else if(pt == int.class || pt == Integer.class) {
						rawValue = 0;
					} else if(pt == long.class || pt == Long.class) {
						rawValue = 0l;
					} else if(pt == BigDecimal.class) {
						rawValue = BigDecimal.ZERO;
					} else continue;

					ZReflectionUtils.setPropertyValue(bean, pd, rawValue);
				}
			}
		}
	}

	/** 创建默认的EntityCopier */
	public static DefaultEntityCopier createCopier() {
		return new DefaultEntityCopier();
	}

	/** 复制属性, ignoredProperties as {@link DefaultEntityCopier#ignoreProperties(Object)} takes them. */
	public static void copyProperties(Object source, Object target, Object ignoredProperties) {
		// A fresh copier is created for each call, so ignore settings never carry over between
		// calls.
		createCopier().ignoreProperties(ignoredProperties).copy(source, target);
	}
}
