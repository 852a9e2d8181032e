/*
 * Property info for a collection leaf backed by a @OneToMany getter. It resolves the element
 * entity class, which RefPath uses to continue through collection segments. It also resolves a
 * concrete target class on demand, and can create and attach an empty collection when an owner's
 * property is null.
 */
package bralabex.data.domain.support;

import java.util.Collection;

import javax.persistence.OneToMany;

import org.springframework.util.Assert;

import bralabex.core.util.WamUtils;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;

public final class OneToManyInfo extends AbstractPropertyInfo {

	private OneToMany annotation;

	private Class<?> targetEntityClass;

	private Class<?> concreteTargetEntityClass;

	// ------------------------------------------------------------------------------------------------------

	public OneToManyInfo(RefPath path) {
		super(path);
	}

	@Override
	protected void parse(RefPath path) {
		super.parse(path);
		this.annotation = getLeafGetter().getAnnotation(OneToMany.class);
		if (this.annotation == null) {
			throw new IllegalArgumentException("@OneToMany must be present on : " + path);
		}
		if (ZStringUtils.isEmpty(this.annotation.mappedBy())) {
			throw new IllegalArgumentException("@OneToMany.mappedBy must be present on : " + path);
		}
		if (!void.class.equals(this.annotation.targetEntity())) {
			this.targetEntityClass = this.annotation.targetEntity();
		} else {
			this.targetEntityClass = ZReflectionUtils.resolveReturnCollectionArgType(this.getLeafGetter());
			if (this.targetEntityClass == null) {
				throw new IllegalArgumentException("The getter of [" + path + "] must return List or Set");
			}
		}
	}

	public OneToMany getAnnotation() {
		return annotation;
	}

	public Class<?> getTargetEntityClass() {
		return this.targetEntityClass;
	}

	// ------------------------------------------------------------------------------------------------------

	public Class<?> getConcreteTargetEntityClass() {
		// Resolved on the first call and reused afterwards.
		if (this.concreteTargetEntityClass == null) {
			this.concreteTargetEntityClass = WamUtils.findConcreteClass(this.targetEntityClass);
		}
		return this.concreteTargetEntityClass;
	}

	/**
	 * get Collection property of leaf owner instance, if current property
	 * value is null, then generate an default implementor(List or Set) instance,
	 * and set into specified leaf owner.
	 * <p>
	 * 
	 * @param leafOwner
	 *            current entity instance
	 * @return (NonNull)
	 */
	public Collection<UuidEntity> ensureCollectionProperty(Object leafOwner) {
		Assert.notNull(leafOwner, "[leafOwner] is required");
		// Reads through the getter. When that returns null, a default implementation for the
		// declared return type is created and written back through the property descriptor, so
		// later reads return the same instance.
		Collection<UuidEntity> ret = ZReflectionUtils.invokeMethod(getLeafGetter(),
				leafOwner);
		if (ret == null) {
			ret = ZCollectionUtils.getDefaultImplementor(getReturnType());
			ZReflectionUtils.setPropertyValue(leafOwner, this.path.getLeafPropertyDescriptor(), ret);
		}
		return ret;
	}

}
