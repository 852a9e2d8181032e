package bralabex.data.codetext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使用在{@code entity}类上，注明{@code entity}和其属性关联的{@link CodeTextInfo}。
 * {@link CodeTextInfo}用于注解<b>实体字段</b>是一个代码表字段。
 *
 */
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CodeTextTables {

	/**
	 * 一般是支持自动快速查询的代码表名称。
	 */
	public String[] value() default {};
	
}
