/*
 * Contract for loading code-text values into an entity's many-to-one properties, using the
 * extension data and the per-property table map that IntrospectionExtensionData produces.
 */
package bralabex.data.beans;

import java.beans.PropertyDescriptor;
import java.util.Map;

import bralabex.data.codetext.CodeTextTable;
import bralabex.data.domain.UuidEntity;

public interface ManyToOnePropertyCodeTextLoader {
	Object resolveEntityToLoad(Object entity);

	void doFallbackLoad(Class<?> entityClass, Object entityId);

	void load(UuidEntity entity, IntrospectionExtensionData ext, Map<PropertyDescriptor, CodeTextTable> manyToOneTableMap);
}
