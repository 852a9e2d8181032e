/*
 * A label for a property, kept at run time so that reflection can read it from a getter or field.
 */
package bralabex.core.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name of a property as shown to a reader, put on its getter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface DisplayName {
	String value();
}
