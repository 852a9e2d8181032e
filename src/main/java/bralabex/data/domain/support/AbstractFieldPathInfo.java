/*
 * Resolves a dotted property path on an entity class into reflection metadata for its last
 * segment. RefPath walks the getters segment by segment. Where a segment is a collection, it swaps
 * in the element entity class through a OneToManyInfo lookup. It records the class that owns the
 * leaf and whether the leaf is a collection or a UuidEntity. Instances are built from a RefPath
 * and obtained through the CacheableFieldPathInfoFetcher, which ContextListener stores in a static
 * field on context refresh; getInfo fails until then. eval and getLeafOwner read runtime values
 * through Spring expressions on the same path.
 */
package bralabex.data.domain.support;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;

import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

import bralabex.core.context.ContextRefreshEventListener;
import bralabex.core.script.ZScriptUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;

/**
 * 字段路径元数据
 * <p>
 * 建议使用 {@link #getInfo(Class, String)} 获取此类的子类实例对象，而不是 new 一个新的。
 * <p>
 * 本类用于辅助解析类似于 OneToOne、ManyToOne、OneToMany 的级联类型字段的 get / set 操作。
 * 需要借助此类的特性如下：
 * <ul>
 * <li><code>bean.getUser().setId("user01")</code></li>
 * <li><code>bean.getProps()[5].setValue("str")</code></li>
 * <li><code>bean.getInfo()['nick'] = "kim"</code></li>
 * </ul>
 * 
 * 
 * @see {@link CacheableFieldPathInfoFetcher}
 */
public abstract class AbstractFieldPathInfo {

	/**
	 * 通过 property path (类似于zsoft 作用域表达式) 描述唯一的一个 业务实体属性
	 */
	public static class RefPath {
		private final Class<?> rootClass;
		private final String fieldPath;

		/**
		 * rootClass and fieldPath form the identity used by equals and hashCode; the fields below
		 * are derived once in parsePathSegments.
		 */
		private String[] segments;
		private String leafOwnerPath;
		private String leaf;
		private Class<?> leafOwner;
		private boolean isLeafOneToMany;
		private boolean isLeafManyToOne;

		public RefPath(Class<?> rootClazz, String fieldPath) {
			Assert.notNull(rootClazz);
			Assert.hasText(fieldPath);

			// The root is normalised before parsing, so a proxy class and its original class give
			// equal RefPaths.
			this.rootClass = findProperRootClass(rootClazz);
			this.fieldPath = fieldPath;
			parsePathSegments();
		}

		private Class<?> findProperRootClass(Class<?> maybeProxy) {

			// Unwraps a proxy class. If the result is concrete and its superclass is abstract in a
			// ".generated" package outside bralabex., that superclass becomes the root; any other
			// class stays as it is.
			Class<?> rootClazz = ZReflectionUtils.findOriginalClass(maybeProxy);
			if (!Modifier.isAbstract(rootClazz.getModifiers())) {
				Class<?> sc = rootClazz.getSuperclass();
				String scPkgName = sc.getPackage().getName();

				if (scPkgName.endsWith(".generated") && Modifier.isAbstract(sc.getModifiers()) && !scPkgName.startsWith("bralabex.")) {
					rootClazz = sc;
				}
			}

			return rootClazz;
		}

		public Class<?> getRootClass() {
			return rootClass;
		}

		public String getFieldPath() {
			return fieldPath;
		}

		public String getLeafOwnerPath() {
			return leafOwnerPath;
		}

		public boolean isLeafManyToOne() {
			return isLeafManyToOne;
		}

		public boolean isLeafOneToMany() {
			return isLeafOneToMany;
		}

		public String[] getSegments() {
			return segments;
		}

		@Override
		public String toString() {
			return String.format("[%s].[%s]", rootClass, fieldPath);
		}

		@Override
		public int hashCode() {
			// Consistent with equals, which compares the same two fields.
			return this.rootClass.hashCode() * 3 + this.fieldPath.hashCode() * 7;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RefPath)) {
				return false;
			}

			RefPath other = (RefPath) obj;
			// Only the other path's root is unwrapped here; this side was already unwrapped in the
			// constructor.
			if (this.rootClass == ZReflectionUtils.findOriginalClass(other.rootClass) && this.fieldPath.equals(other.fieldPath)) {
				return true;
			}

			return false;
		}

		/**
		 * For user.dept.name the segments are user, dept and name. The loop visits every segment
		 * but the last, so the getter types of user and then dept decide which class owns name.
		 */
		private void parsePathSegments() {
			if (fieldPath.contains(".")) {
				segments = ZStringUtils.split(fieldPath, ".");
			} else {
				segments = new String[] { fieldPath };
			}

			Class<?> ownerClass = rootClass;

			for (int i = 0; i <= segments.length - 1 - 1; ++i) {
				Method getter = ZReflectionUtils.getGetter(ownerClass, segments[i]);
				ownerClass = ZReflectionUtils.findOriginalClass(getter.getReturnType());

				// A collection type gives no element class here, so the OneToManyInfo for the path
				// up to this segment supplies the target entity class. For orders.item.code, with
				// orders a collection, the lookup path is orders.
				if (Collection.class.isAssignableFrom(ownerClass)) {
					String subPath = join(segments, i + 1);
					OneToManyInfo info = AbstractPropertyInfo.getInfo(rootClass, subPath);
					ownerClass = info.getTargetEntityClass();
				}
			}

			// For user.dept.name this gives leafOwnerPath user.dept and leaf name. A
			// single-segment path gives an empty owner path and the root class as owner.
			leafOwnerPath = join(segments, segments.length - 1);
			leaf = segments[segments.length - 1];
			leafOwner = ownerClass;

			Method getter = ZReflectionUtils.getGetter(leafOwner, leaf);
			// A Collection getter marks a one-to-many leaf and a UuidEntity getter marks a
			// many-to-one leaf; the fetcher picks the info subclass from these flags.
			isLeafOneToMany = Collection.class.isAssignableFrom(getter.getReturnType());
			isLeafManyToOne = UuidEntity.class.isAssignableFrom(getter.getReturnType());
		}

		/**
		 * Joins the first length elements with dots; a length of zero returns an empty string.
		 */
		private String join(String[] array, int length) {
			String path = "";

			for (int i = 0; i < length; ++i) {
				if (path.length() > 0) {
					path += "." + array[i];
				} else {
					path = array[i];
				}
			}

			return path;
		}
	}

	/**
	 * getInfo throws until this callback has stored the fetcher bean.
	 */
	public static class ContextListener implements ContextRefreshEventListener {

		@Override
		public void postContextRefresh(ApplicationContext context) {
			fetcher = context.getBean(CacheableFieldPathInfoFetcher.class);
		}
	}

	/**
	 * Static and shared by every subclass; it is reassigned on each refresh callback.
	 */
	private static CacheableFieldPathInfoFetcher fetcher;

	protected RefPath path;
	protected Field leafField;
	protected PropertyDescriptor leafPropertyDescriptor;

	/**
	 * 建议使用 {@link #getInfo(Class, String)} 获取此类的子类实例，而不是直接 new 此类的子类
	 * 
	 * @param path
	 *            字段描述路径
	 */
	protected AbstractFieldPathInfo(RefPath path) {
		Assert.notNull(path);
		parse(path);
	}

	/**
	 * The field and the property descriptor are looked up separately, so annotations can come from
	 * either and the descriptor supplies the getter and setter.
	 */
	protected void parse(RefPath path) {
		this.leafField = ZReflectionUtils.findField(path.leafOwner, path.leaf);
		this.leafPropertyDescriptor = ZReflectionUtils.getPropertyDescriptor(path.leafOwner, path.leaf, true);
		this.path = path;
	}

	/**
	 * 获取 AbstractFieldPathInfo 子类的实例对象
	 * 
	 * @param rootClass
	 *            业务实体类
	 * @param fieldPath
	 *            字段描述路径
	 */
	public static <T extends AbstractFieldPathInfo> T getInfo(Class<?> rootClass, String fieldPath) {
		if (fetcher == null) {
			throw new IllegalStateException(CacheableFieldPathInfoFetcher.class.getName() + " is not specified yet");
		}

		// Going through the Spring bean lets its Cacheable annotation return the same instance for
		// the same root class and path.
		return fetcher.get(rootClass, fieldPath);
	}

	@Override
	public String toString() {
		return path.toString();
	}

	public RefPath getPath() {
		return path;
	}

	public Field getLeafField() {
		return leafField;
	}

	public Class<?> getLeafOwnerClass() {
		return path.leafOwner;
	}

	public String getLeafFieldName() {
		return path.leaf;
	}

	public Class<?> getReturnType() {
		return getLeafGetter().getReturnType();
	}

	/**
	 * 根据根业务实体属性描述
	 * 
	 * @param root
	 *            根业务实体
	 * @return 字段描述路径的属性所在的实体对象
	 */
	public <T> T getLeafOwner(Object root) {
		// With a null root the result is null. A single-segment path returns the root itself. For
		// user.dept.name, lastIndexOf("name") is 10 and substring(0, 9) gives user.dept, which is
		// evaluated against the root.
		if (root == null) {
			return null;
		} else if (path.fieldPath.equals(getLeafFieldName())) {
			return (T) root;
		} else {
			int index = path.fieldPath.lastIndexOf(getLeafFieldName());
			String ownerPath = path.fieldPath.substring(0, index - 1);
			return (T) ZScriptUtils.evalSpringExpression(ownerPath, root);
		}
	}

	public Method getLeafGetter() {
		return leafPropertyDescriptor.getReadMethod();
	}

	public Method getLeafSetter() {
		return leafPropertyDescriptor.getWriteMethod();
	}

	/**
	 * 获取业务实体的属性值
	 * 
	 * @param root
	 *            业务实体对象
	 * @return 业务实体属性值
	 */
	public <T> T eval(Object root) {
		// Evaluates the whole path against the given root as a Spring expression, not through the
		// cached getter.
		return (T) ZScriptUtils.evalSpringExpression(path.getFieldPath(), root);
	}

	/**
	 * 获取字段属性或者字段 getter 上的注解
	 * 
	 * @param annoClass
	 *            注解类型
	 */
	public <T extends Annotation> T getAnnotationFromLeaf(Class<T> annoClass) {
		// A field annotation wins over a getter annotation; the result is null when neither
		// carries the type.
		T ann = null;

		if (leafField != null) {
			ann = leafField.getAnnotation(annoClass);
			if (ann != null) {
				return ann;
			}
		}

		Method method = getLeafGetter();
		if (method != null) {
			ann = method.getAnnotation(annoClass);
			if (ann != null) {
				return ann;
			}
		}

		return null;
	}
}
