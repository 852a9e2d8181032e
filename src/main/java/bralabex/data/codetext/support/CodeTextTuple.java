/*
 * Groups the properties around one "xxxCode" property: the sibling "xxxText", the item "xxx" and
 * "xxxBtm", all looked up on the same bean. It also picks the property used to find the CodeText.
 * The constructor runs detectPropertyDescriptors once, and its setters drop siblings that lack the
 * accessors the updater needs. Key precedence is btm, then item, then code itself. The display
 * name is computed lazily from the code getter.
 */
package bralabex.data.codetext.support;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.util.DisplayName;
import bralabex.core.util.WamUtils;
import bralabex.data.codetext.CodeTextInfo;
import bralabex.data.domain.UuidEntity;

/** 一个基于实体中的CodeText相关信息的对象, 缓存以提升性能. */
public class CodeTextTuple {
	protected final CachedIntrospectionResultsProxy proxy;

	protected CodeTextInfo infoAnnotation;

	protected String displayName;

	/**
	 * 几个固定的属性:
	 * <ul>
	 * <li>[0]: code</li>
	 * <li>[1]: text</li>
	 * <li>[2]: item</li>
	 * <li>[3]: btm</li>
	 * </ul>
	 */
	protected final PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[4];

	/** 获取CodeText时实际使用的key, only 1 */
	protected PropertyDescriptor keyProperty;

	protected Class<?> concreteItemClass; // Entity item的具体class.

	public CodeTextTuple(CachedIntrospectionResultsProxy proxy, PropertyDescriptor codeProperty) {
		this.proxy = proxy;
		this.detectPropertyDescriptors(codeProperty);
	}

	private PropertyDescriptor getPropertyDescriptor(int index) {
		return this.propertyDescriptors[index];
	}

	private void setPropertyDescriptor(PropertyDescriptor pd, int index) {
		this.propertyDescriptors[index] = pd;
	}

	/** 根据单个codeProperty尝试构造相关的propertiesDescriptors. */
	private void detectPropertyDescriptors(PropertyDescriptor codeProperty) {
		String codePropertyName = (codeProperty != null) ? codeProperty.getName() : null;
		// A null property and a name without the "Code" suffix both throw, since the base name is
		// cut from that suffix.
		if (codePropertyName == null || !codePropertyName.endsWith("Code")) { throw new IllegalArgumentException("could not detect related propertyDescriptors by property : " + codePropertyName); }
		// The fetcher only passes properties whose getter has the annotation, so both the getter
		// and the annotation are present here.
		infoAnnotation = codeProperty.getReadMethod().getAnnotation(CodeTextInfo.class);

		this.setCodeProperty(codeProperty);

		// Example: "deptCode" gives base "dept", so the siblings looked up are "deptText", "dept"
		// and "deptBtm".
		String baseName = codePropertyName.substring(0, codePropertyName.length() - "Code".length());
		this.setTextProperty(proxy.getPropertyDescriptor(baseName + "Text", false));
		// setItemProperty: 必须核对item的类型
		PropertyDescriptor itemProperty = proxy.getPropertyDescriptor(baseName, false);
		this.setItemProperty(itemProperty);
		// setBtmProperty
		PropertyDescriptor btmProperty = proxy.getPropertyDescriptor(baseName + "Btm", false);
		this.setBtmProperty(btmProperty);
		// 获取CodeText时实际使用的key
		if (btmProperty != null) {
			this.keyProperty = btmProperty;
		}
		if (this.keyProperty == null && itemProperty != null) {
			this.keyProperty = itemProperty;
		}
		if (this.keyProperty == null) {
			this.keyProperty = codeProperty;
		}
	}

	/** 相对简单的信息(为了日志显示). */
	@Override
	public String toString() {
		return proxy.getBeanClass().getSimpleName() + "." + getDisplayName();
	}

	public CodeTextInfo getInfoAnnotation() {
		return infoAnnotation;
	}

	/** 属性的显示名称. */
	public String getDisplayName() {
		// The name is cached on first call: the @DisplayName value if present, otherwise the
		// getter name, such as "getDeptCode".
		if (displayName == null) {
			Method getter = this.getCodeProperty().getReadMethod();
			DisplayName ann = getter.getAnnotation(DisplayName.class);
			if (ann != null) {
				displayName = ann.value();
			} else {
				displayName = getter.getName();
			}
		}
		return displayName;
	}

	public PropertyDescriptor getCodeProperty() {
		return this.getPropertyDescriptor(0);
	}

	public void setCodeProperty(PropertyDescriptor pd) {
		this.setPropertyDescriptor(pd, 0);
	}

	public PropertyDescriptor getTextProperty() {
		return this.getPropertyDescriptor(1);
	}

	public void setTextProperty(PropertyDescriptor pd) {
		// The updater writes text through this property, so without both accessors it is dropped
		// and no text is written.
		if (pd != null && (pd.getReadMethod() == null || pd.getWriteMethod() == null)) {
			pd = null;
		}
		this.setPropertyDescriptor(pd, 1);
	}

	public PropertyDescriptor getItemProperty() {
		return this.getPropertyDescriptor(2);
	}

	public void setItemProperty(PropertyDescriptor pd) {
		// The updater reads the item's id and writes a new item, so the property needs both
		// accessors and a UuidEntity type; otherwise it is treated as absent.
		if (pd != null && (pd.getReadMethod() == null || pd.getWriteMethod() == null || !UuidEntity.class.isAssignableFrom(pd.getReadMethod().getReturnType()))) {
			pd = null;
		}
		this.setPropertyDescriptor(pd, 2);

		// Reset first, so clearing the item property also clears its concrete class.
		concreteItemClass = null;
		if (pd != null) {
			concreteItemClass = WamUtils.findConcreteClass(pd.getPropertyType());
		}
	}

	public PropertyDescriptor getBtmProperty() {
		return this.getPropertyDescriptor(3);
	}

	public void setBtmProperty(PropertyDescriptor pd) {
		// Btm is only read as a lookup key and never written, so a getter is enough.
		if (pd != null && pd.getReadMethod() == null) {
			pd = null;
		}
		this.setPropertyDescriptor(pd, 3);
	}

	public Class<?> getConcreteItemClass() {
		return concreteItemClass;
	}

	public PropertyDescriptor getKeyProperty() {
		return keyProperty;
	}

}
