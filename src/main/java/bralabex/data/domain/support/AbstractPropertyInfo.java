/*
 * Describes one property reached from a root entity class by a dotted path, holding the resolved
 * RefPath and the leaf field. It offers reflective access to the leaf: getter, setter, return
 * type, annotations, and SpEL evaluation of the path or of its owner against a root object.
 * Instances are obtained through getInfo, which delegates to a CacheablePropertyInfoFetcher.
 * RefPath resolution itself calls getInfo for collection segments, so resolving and fetching
 * recurse on shorter paths. The constructor runs parse, which subclasses extend to read leaf
 * annotations.
 */
package bralabex.data.domain.support;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;

import org.springframework.context.ApplicationContext;
import org.springframework.expression.spel.SpelEvaluationException;
import org.springframework.expression.spel.SpelMessage;
import org.springframework.util.Assert;

import bralabex.core.context.ContextRefreshEventListener;
import bralabex.core.context.ZSpringApplicationListener;
import bralabex.core.script.ZScriptUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;

public abstract class AbstractPropertyInfo {

	private static CacheablePropertyInfoFetcher fetcher = new CacheablePropertyInfoFetcher();

	static {
		ZSpringApplicationListener.addListener(new ContextRefreshEventListener() {
			public void postContextRefresh(ApplicationContext ctx) {
				fetcher = ctx.getBean(CacheablePropertyInfoFetcher.class);
			}
		});
	}

	protected RefPath path;

	protected Field leafField;

	protected AbstractPropertyInfo(RefPath path) {
		Assert.notNull(path, "[path] is required");
		// Runs the overridable parse inside the base constructor, so a subclass's parse executes
		// before that subclass's constructor body.
		this.parse(path);
	}

	protected void parse(RefPath path) {
		// getAnnotationFromLeaf allows this to be null and then consults only the getter.
		this.leafField = ZReflectionUtils.findField(path.leafOwner, path.leaf);
		this.path = path;
	}

	public static <T extends AbstractPropertyInfo> T getInfo(Class<?> rootClass, String propertyPath) {
		if (fetcher == null) {
			throw new IllegalStateException(CacheablePropertyInfoFetcher.class.getName() + " is not specified yet");
		}
		return fetcher.get(rootClass, propertyPath);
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
		return this.path.leafOwner;
	}

	public String getLeafPropertyName() {
		return this.path.leaf;
	}

	public Class<?> getReturnType() {
		return this.getLeafGetter().getReturnType();
	}

	@SuppressWarnings("unchecked")
	public <T> T getLeafOwner(Object root) {
		if (root == null) {
			return null;
		} else if (this.path.propertyPath.equals(this.getLeafPropertyName())) {
			// root == leaf-owner
			return (T) root;
		} else {
			// Strips the leaf and its preceding dot. For "customer.address.city" with leaf "city",
			// lastIndexOf gives 17 and substring(0, 16) is "customer.address", which is then
			// evaluated against root.
			int index = this.path.propertyPath.lastIndexOf(this.getLeafPropertyName());
			String ownerPath = this.path.propertyPath.substring(0, index - 1);
			return (T) ZScriptUtils.evalSpringExpression(ownerPath, root);
		}
	}

	public Method getLeafGetter() {
		return this.path.getLeafPropertyDescriptor().getReadMethod();
	}

	public Method getLeafSetter() {
		return this.path.getLeafPropertyDescriptor().getWriteMethod();
	}

	public <T> T eval(Object root) {
		return this.eval(root, false);
	}

	@SuppressWarnings("unchecked")
	public <T> T eval(Object root, boolean ignoreNestedNullProperty) {
		try {
			return (T) ZScriptUtils.evalSpringExpression(this.path.getPropertyPath(), root);
		} catch (SpelEvaluationException e) {
			// no support of navigating null property, such as: [a.b.c]
			if (ignoreNestedNullProperty && e.getMessageCode() == SpelMessage.PROPERTY_OR_FIELD_NOT_READABLE_ON_NULL) {
				return null;
			} else {
				throw e;
			}
		}
	}

	public <T extends Annotation> T getAnnotationFromLeaf(Class<T> anno) {
		T ann = null;
		// An annotation on the field takes precedence over one on the getter. The result is null
		// when neither carries it.
		if (this.leafField != null) {
			ann = this.leafField.getAnnotation(anno);
			if (ann != null)
				return ann;
		}
		Method method = this.getLeafGetter();
		if (method != null) {
			ann = method.getAnnotation(anno);
			if (ann != null) {
				return ann;
			}
		}
		return null;
	}

	/**
	 * immutable reflection path.
	 * <p>
	 * all fields are final.
	 * 
	 */
	public static class RefPath {
		private final Class<?> rootClass;
		private final String propertyPath;
		private final String[] segments;
		private final String leafOwnerPath;
		private final String leaf;
		private final Class<?> leafOwner;
		private final PropertyDescriptor leafPropertyDescriptor;

		/**
		 * Walks every segment except the last, replacing the owner class with each getter's
		 * unwrapped return type. For "orders.item.name", it moves from the root to the orders
		 * element type (via OneToManyInfo), then to the type of item. That gives leafOwnerPath
		 * "orders.item", leaf "name" and leafOwner the item type.
		 */
		public RefPath(Class<?> rootClazz, String propertyPath) {
			super();
			Assert.notNull(rootClazz, "[rootClazz] is required");
			Assert.hasText(propertyPath, "[propertyPath] is required");
			this.rootClass = findProperRootClass(rootClazz);
			this.propertyPath = propertyPath;
			try {
				if (propertyPath.contains(".")) {
					this.segments = ZStringUtils.split(propertyPath, ".");
				} else {
					this.segments = new String[] { propertyPath };
				}
				Class<?> ownerClass = this.rootClass;
				for (int ii = 0; ii < this.segments.length - 1; ii++) {
					Method getter = ZReflectionUtils.getGetter(ownerClass, this.segments[ii]);
					ownerClass = ZReflectionUtils.findOriginalClass(getter.getReturnType());
					// collection segment: resolve its element type through OneToManyInfo
					if (Collection.class.isAssignableFrom(ownerClass)) {
						String subPath = this.join(this.segments, ii + 1);
						// subPath ends at the collection segment (ii + 1 segments), so the
						// recursive lookup is on a shorter path. Its leaf is the collection
						// itself, which yields a OneToManyInfo whose target entity class is the
						// element type.
						OneToManyInfo info = AbstractPropertyInfo.getInfo(this.rootClass, subPath);
						ownerClass = info.getTargetEntityClass();
					}
				}
				this.leafOwnerPath = join(this.segments, this.segments.length - 1);
				this.leaf = this.segments[this.segments.length - 1];
				this.leafOwner = ownerClass;
				this.leafPropertyDescriptor = ZReflectionUtils.getPropertyDescriptor(this.leafOwner, this.leaf, true);
			} catch (Exception e) {
				// Any exception during resolution surfaces as IllegalArgumentException naming the
				// given root class and path.
				throw new IllegalArgumentException("can not resolve resolve RefPath: " + rootClazz.getName() + "#" + propertyPath, e);
			}
		}

		/**
		 * Unwraps proxies first. Then, for example, a concrete UuidEntity Foo directly extending
		 * the abstract x.generated.FooBase is keyed by FooBase instead.
		 */
		private Class<?> findProperRootClass(Class<?> maybeProxy) {
			Class<?> originalClass = ZReflectionUtils.findOriginalClass(maybeProxy);
			// A concrete entity that directly extends an abstract class in a ".generated" package
			// outside "bralabex." is keyed by that generated superclass.
			if (UuidEntity.class.isAssignableFrom(originalClass) && !Modifier.isAbstract(originalClass.getModifiers())) {
				Class<?> superClass = originalClass.getSuperclass();
				String superClassPkg = superClass.getPackage().getName();
				if (superClassPkg.endsWith(".generated") && Modifier.isAbstract(superClass.getModifiers())) {
					if (!superClassPkg.startsWith("bralabex.")) {
						originalClass = superClass;
					}
				}
			}
			return originalClass;
		}

		public Class<?> getRootClass() {
			return this.rootClass;
		}

		public String getPropertyPath() {
			return this.propertyPath;
		}

		public String getLeafOwnerPath() {
			return this.leafOwnerPath;
		}

		public PropertyDescriptor getLeafPropertyDescriptor() {
			return this.leafPropertyDescriptor;
		}

		public boolean isLeafManyToOne() {
			return UuidEntity.class.isAssignableFrom(this.leafPropertyDescriptor.getPropertyType());
		}

		public boolean isLeafOneToMany() {
			return Collection.class.isAssignableFrom(this.leafPropertyDescriptor.getPropertyType());
		}

		public String[] getSegments() {
			return this.segments;
		}

		@Override
		public String toString() {
			return String.format("[%s].[%s]", this.rootClass, this.propertyPath);
		}

		@Override
		public int hashCode() {
			// Combines the same two fields that equals compares.
			return (this.rootClass.hashCode() * 3) + (this.propertyPath.hashCode() * 7);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof RefPath == false) {
				return false;
			}
			RefPath other = (RefPath) obj;
			// The other side's root class is passed through findOriginalClass before the identity
			// check.
			if (this.rootClass == ZReflectionUtils.findOriginalClass(other.rootClass) && this.propertyPath.equals(other.propertyPath)) {
				return true;
			}
			return false;
		}

		// ---------------------------------------------------
		// private

		/**
		 * join(['a','b'], 0) => ""
		 * 
		 * join(['a','b'], 1) => "a"
		 * 
		 * join(['a','b'], 2) => "a.b"
		 */
		private String join(String[] array, int length) {
			// Builds the dotted prefix of the first length segments. The first appended segment
			// gets no leading dot.
			String path = "";
			for (int ii = 0; ii < length; ii++) {
				if (path.length() > 0) {
					path = path + "." + array[ii];
				} else {
					path = array[ii];
				}
			}
			return path;
		}
	}
}
