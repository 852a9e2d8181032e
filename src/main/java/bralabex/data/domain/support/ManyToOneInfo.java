/*
 * Property info for a leaf whose type is a UuidEntity. It exposes the leaf's @ManyToOne
 * annotation, the concrete target class, and an optional ManyToOneExtension that can mark the
 * relation as one-to-one through an inverse field.
 */
package bralabex.data.domain.support;

import javax.persistence.ManyToOne;

import bralabex.core.util.WamUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.jpa.ManyToOneExtension;

/**
 * A facility that exposes additional, important information about current result class's <b>components</b> of type many-to-one.
 * <p>
 * 
 */
public class ManyToOneInfo extends AbstractPropertyInfo {

	private ManyToOne annotation;
	private ManyToOneExtension extension;

	public ManyToOneInfo(RefPath path) {
		super(path);
	}

	@Override
	protected void parse(RefPath path) {
		super.parse(path);
		this.annotation = this.getLeafGetter().getAnnotation(ManyToOne.class);
		if (this.annotation == null) {
			throw new IllegalStateException("@ManyToOne is not present on : " + path);
		}
		this.extension = this.getLeafGetter().getAnnotation(ManyToOneExtension.class);
	}

	public ManyToOne getAnnotation() {
		return annotation;
	}

	public Class<?> getConcreteTargetClass() {
		return WamUtils.findConcreteClass(getReturnType());
	}

	/**
	 * True only when an extension exists and names a non-empty inverse many-to-one field.
	 */
	public boolean runAsOneToOne() {
		return ZStringUtils.notEmpty(this.inverseManyToOneField());
	}

	public String inverseManyToOneField() {
		return this.extension != null ? this.extension.inverseManyToOne() : null;
	}

}
