/*
 * A method annotation kept at runtime that names an entity class and one of its properties, so
 * reflection can read both from the getter.
 */
package bralabex.data.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On the getter of a secondary property: its value is the property of the referenced entity.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyValueRefs {
	Class<?> targetEntity();

	String property();
}
