package bralabex.data.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 扩展ManyToOne、JoinColumn注解的功能
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ManyToOneExtension {
	
	/**
	 * 指定逆向关联, 配合@ManyToOne使用.
	 * 例如: 'user#langId:LanguageCodes_*'
	 */
	String inverseManyToOne() default "";
	
	/**
	 * "一"这边对应的codetext表的表名
	 * 
	 * @return "一"这边对应的codetext表的表名
	 */
	String oneCodeTextTable() default "";
}
