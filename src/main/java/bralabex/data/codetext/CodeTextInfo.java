package bralabex.data.codetext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使用在<b>实体字段或其getter上，指明这是一个代码表字段</b>。
 *
 */
@Inherited
@Target({ElementType.FIELD,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CodeTextInfo {

	/**
	 * 有效的表名称。
	 */
	public String table();
	
	/**
	 * 是否为多选。
	 */
	public boolean multiple() default false;
	
}
