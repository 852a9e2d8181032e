/*
 * Fills an entity's secondary properties from its primary properties, using the introspection
 * metadata of the entity's class. update walks each primary-to-secondaries pair from that
 * metadata. A primary whose getter carries CodeTextInfo has its code translated into text, which
 * is written to the first named secondary property. A primary whose getter carries ManyToOne has
 * each secondary copied from the referenced entity, taken from a code-text table row when one
 * gives a value and otherwise by evaluating the property on that entity. With onlyUpdateNullSps
 * set, neither path overwrites a secondary that already holds a value.
 */
package bralabex.data.jpa.support;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.ManyToOne;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.beans.IntrospectionExtension;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.beans.IntrospectionExtensionData;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextInfo;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.domain.PropertyValueRefs;
import bralabex.data.jpa.SecondaryProperties;
import bralabex.data.domain.SecondaryPropertiesUpdater;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.jpa.CommonDao;

public class SimpleSecondaryPropertiesUpdater implements SecondaryPropertiesUpdater {

	@Resource
	protected CommonDao dao;

	public SimpleSecondaryPropertiesUpdater() {
	}

	public SimpleSecondaryPropertiesUpdater(CommonDao dao) {
		this.dao = dao;
	}

	@Override
	public void update(UuidEntity entity, boolean onlyUpdateNullSps) {
		@SuppressWarnings("rawtypes")
        CachedIntrospectionResultsProxy introspection = CachedIntrospectionResultsProxy
				.forClass(entity.getClass());
		IntrospectionExtension introspectionExtension = CachedIntrospectionResultsProxy
				.getExtension(entity.getClass());
		// An entity class without an introspection extension is left unchanged.
		if (introspectionExtension == null) {
			return;
		}

		IntrospectionExtensionData extensionData = introspectionExtension
				.getExtData0(IntrospectionExtensionData.class);
		// The many-to-one table map is fetched lazily, at most once per update call, and only when
		// a ManyToOne primary is met.
		Map<PropertyDescriptor, CodeTextTable> manyToOneTableMap = null;
		for (Map.Entry<PropertyDescriptor, PropertyDescriptor[]> entry : extensionData
				.getPrimarySecondariesMap().entrySet()) {
			PropertyDescriptor primary = entry.getKey();
			Method primaryGetter = primary.getReadMethod();
			// A getter carrying both annotations takes only the code-text path, and a getter
			// carrying neither is skipped.
			if (primaryGetter.isAnnotationPresent(CodeTextInfo.class)) {
				handleCodeTextProperty(introspection, primary, entity, onlyUpdateNullSps);
			} else if (primaryGetter.isAnnotationPresent(ManyToOne.class)) {
				if (manyToOneTableMap == null) {
					manyToOneTableMap = extensionData.fetchManyToOneTableMap();
				}
				handleManyToOneProperty(introspection, primary, entry.getValue(),
						entity, manyToOneTableMap, onlyUpdateNullSps);
			}
		}
	}

	protected void handleCodeTextProperty(@SuppressWarnings("rawtypes") CachedIntrospectionResultsProxy introspection,
			PropertyDescriptor primary, UuidEntity entity, boolean onlyUpdateNullSps) {
		Method primaryGetter = primary.getReadMethod();
		CodeTextInfo codeTextInfo = primaryGetter.getAnnotation(CodeTextInfo.class);
		// Only the first name listed in SecondaryProperties is used as the text target, so any
		// further names are ignored on this path.
		PropertyDescriptor textPd = introspection.getPropertyDescriptor(
				primaryGetter.getAnnotation(SecondaryProperties.class).value()[0],
				true);
		if (textPd != null && textPd.getWriteMethod() != null) {
			String code = ZReflectionUtils.invokeMethod(primaryGetter, entity);
			// A null or empty code leaves the text property as it was rather than clearing it, and
			// so does a text already set when onlyUpdateNullSps is true.
			if (ZStringUtils.notEmpty(code) && !(onlyUpdateNullSps && ZReflectionUtils.getPropertyValue(entity, textPd) != null)) {
				String text = CodeTextUtils.getTextByCode(codeTextInfo.table(), code);
				ZReflectionUtils.setPropertyValue(entity, textPd, text);
			}
		}
	}

	protected void handleManyToOneProperty(
			@SuppressWarnings("rawtypes") CachedIntrospectionResultsProxy introspection,
			PropertyDescriptor primary, PropertyDescriptor[] secondaryProperties,
			UuidEntity entity, Map<PropertyDescriptor, CodeTextTable> manyToOneTableMap,
			boolean onlyUpdateNullSps) {
		// A null reference clears every writable secondary, even when onlyUpdateNullSps is true,
		// so stale values of an earlier reference never remain.
		UuidEntity oneEntity = resolveOneEntity(primary, entity);
		if (oneEntity == null) {
			for (PropertyDescriptor spd : secondaryProperties) {
				if (spd.getWriteMethod() != null) {
					ZReflectionUtils.setPropertyValue(entity, spd, null);
				}
			}
			return;
		}
		// A referenced entity that reports isNew leaves all secondaries as they were.
		if (oneEntity.isNew()) {
			return;
		}

		// With no table mapped for this primary, oneCodeText stays null and every value comes from
		// evaluating the property on the referenced entity.
		CodeTextTable table = manyToOneTableMap.get(primary);
		CodeText oneCodeText = table != null ? table.getById(oneEntity.getId(), true)
				: null;
		for (PropertyDescriptor spd : secondaryProperties) {
			PropertyValueRefs refs = spd.getReadMethod()
					.getAnnotation(PropertyValueRefs.class);
			// Secondaries without PropertyValueRefs or without a setter are skipped.
			if (refs == null || spd.getWriteMethod() == null) {
				continue;
			}

			if (onlyUpdateNullSps) {
				Object sv = ZReflectionUtils.getPropertyValue(entity, spd);
				if (sv != null) {
					continue;
				}
			}

			Object propertyValueOfRef = null;
			if (oneCodeText != null) { // attempt code text
				propertyValueOfRef = oneCodeText.get(refs.property());
			}
			// A row that exists but holds null for the property also falls back to evaluating
			// refs.property on the referenced entity through the info for refs.targetEntity.
			if (propertyValueOfRef == null) {
				AbstractPropertyInfo propertyOfRef = AbstractPropertyInfo.getInfo(
						refs.targetEntity(), refs.property());
				propertyValueOfRef = propertyOfRef.eval(oneEntity, true);
			}
			ZReflectionUtils.setPropertyValue(entity, spd, propertyValueOfRef);
		}
	}

	/**
	 * Single point that reads the referenced entity, so a subclass can override how it is
	 * obtained.
	 */
	protected UuidEntity resolveOneEntity(PropertyDescriptor primary, UuidEntity entity) {
		return ZReflectionUtils.getPropertyValue(entity, primary);
	}

}
