package bralabex.data.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Transient;

import org.springframework.util.Assert;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.util.Filter;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.AuditableEntity;
import bralabex.data.domain.VersionAware;

/**
 * default entity copier
 *
 */
public class DefaultEntityCopier {

    //
    // configuration
    //
    // ignore id property
    protected boolean ignoreId = true;
    // ignore version property
    protected boolean ignoreVersion = true;
    // ignore auditable properties.
    protected boolean ignoreAuditables = true;
    // ignored interface properties.
    protected Set<String> ignoredInterfaceProperties;
    // ignore null source value.
    protected boolean ignoreNullSourceValue = false;
    // ignore not-null target values
    protected boolean ignoreNotNullTargetValue = false;
    // properties ignored from copy.
    protected Set<String> ignoredProperties;
    // property copying filter.
    protected Filter<CopyingTuple> filter;

    /**
     * ignore properties from copy
     *
     * @param ignoredProperties String(list split by comma) or {@link Collection}
     */
    public DefaultEntityCopier ignoreProperties(Object ignoredProperties) {
        // Each call replaces the previous set, and a null argument clears it.
        this.ignoredProperties = null;
        if (ignoredProperties instanceof String) {// split the ignored property list with comma
            String ps = (String) ignoredProperties;
            // A string with a comma is split into names, so "a,b" gives {a, b}, and a string
            // without one is a single name, so "name" gives {name}.
            if (ps.indexOf(',') >= 0) {
                this.ignoredProperties = ZCollectionUtils.stringSet(ZStringUtils.split(ps));
            } else {
                this.ignoredProperties = ZCollectionUtils.toSet(new String[]{ps});
            }
        } else if (ignoredProperties != null) {
            // Any other non-null value, such as a Collection, is converted through stringSet.
            this.ignoredProperties = ZCollectionUtils.stringSet(ignoredProperties);
        }
        return this;
    }

    /**
     * filter copied property values
     *
     * @param filter return <b>true</b> from {@link Filter#isAcceptable(Object)} to copy, otherwise not
     */
    public DefaultEntityCopier filter(Filter<CopyingTuple> filter) {
        this.filter = filter;
        return this;
    }

    /**
     * ignore "id" property, default as true.
     */
    public DefaultEntityCopier ignoreId(boolean ignoreId) {
        this.ignoreId = ignoreId;
        return this;
    }

    /**
     * ignore "version" property, default as true.
     */
    public DefaultEntityCopier ignoreVersion(boolean ignoreVersion) {
        this.ignoreVersion = ignoreVersion;
        return this;
    }

    /**
     * ignore auditable properties, see {@link #isAuditable(String)}.
     *
     * @param ignoreAuditables
     * @return
     */
    public DefaultEntityCopier ignoreAuditables(boolean ignoreAuditables) {
        this.ignoreAuditables = ignoreAuditables;
        return this;
    }

    /**
     * ignore the properties defined in the interface classes
     *
     * @param interfaceClasses
     * @return
     */
    public DefaultEntityCopier ignoreInterfaces(Class<?>... interfaceClasses) {
        // Each call replaces the previous set, and a null array clears it.
        this.ignoredInterfaceProperties = null;
        if (interfaceClasses != null) {
            ignoredInterfaceProperties = new HashSet<String>();
            for (Class<?> cls : interfaceClasses) {
                // A null or non-interface element throws, leaving the set holding only the names
                // from interfaces processed before it.
                if (cls == null || !cls.isInterface()) {
                    throw new IllegalArgumentException("only interface is acceptable, but we got: " + cls);
                }
                CachedIntrospectionResultsProxy info = CachedIntrospectionResultsProxy.forClass(cls);
                for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                    ignoredInterfaceProperties.add(pd.getName());
                }
            }
        }
        return this;
    }

    /**
     * ignore null source value
     *
     * @param ignoreNullSourceValue <code>true</code> to ignore null source value for copying.
     * @return
     */
    public DefaultEntityCopier ignoreNullSourceValue(boolean ignoreNullSourceValue) {
        this.ignoreNullSourceValue = ignoreNullSourceValue;
        return this;
    }

    /**
     * ignore not-null target value
     *
     * @param ignoreNotNullTargetValue <code>true</code> to ignore not-null target value.
     * @return
     */
    public DefaultEntityCopier ignoreNotNullTargetValue(boolean ignoreNotNullTargetValue) {
        this.ignoreNotNullTargetValue = ignoreNotNullTargetValue;
        return this;
    }

    /**
     * <p>
     * copy informatin from source entity to target entity
     * </p>
     * <p>
     * <b>property is acceptable for copying only if:</b>
     * <ul>
     * <li>ingoreId/ingnoreVersion/ignoreAuditables/ignoreProperties/ignoreInterfaces/ignoreNullSourceValue/ignoreNotNullTargetValue conditions do not match</li>
     * <li>filter is null or filter accepts this copying operation.</li>
     * <li>Annotated @{@link Transient} would be ignored</li>
     * <li>Property whose getter is missed would be ignored</li>
     * <li>Property whose setter is missed or not public would be ignored</li>
     * <li>Property which not declared in source object would be ignored</li>
     * <li>Source property which annotated @{@link Transient} would be ignored</li>
     * <li>Property whose source type is not assignable to the target type would be ignored</li>
     * </ul>
     * </p>
     * 
     * @param source
     * @param target
     * @return
     */
    public DefaultEntityCopier copy(Object source, Object target) {
        Assert.notNull(source, "[source] is requried");
        Assert.notNull(target, "[target] is requried");

        // introspection target->source properties
        CachedIntrospectionResultsProxy srcIntrospectionProxy = CachedIntrospectionResultsProxy.forClass(source.getClass());

        CopyingTuple copyingTuple = new CopyingTuple(source, target);
        // The version and auditable properties are skipped only for VersionAware or
        // AuditableEntity targets, so a plain target copies them even when the ignore flags are
        // true.
        boolean checkVersion = ignoreVersion && VersionAware.class.isInstance(target);
        boolean checkAuditables = ignoreAuditables && AuditableEntity.class.isInstance(target);
        // Cheap name-based checks run before any reflective lookup or invocation.
        for (PropertyDescriptor targetProperty : ZReflectionUtils.getPropertyDescriptors(target.getClass())) {
            String propertyName = targetProperty.getName();
            // id
            if (ignoreId && "id".equals(propertyName)) {
                continue;
            }
            // Note: we should require "VersionAware.class.isInstance(target)" for ignoreVersion action.
            if (checkVersion && "version".equals(propertyName)) {
                continue;
            }
            if (checkAuditables && isAuditable(propertyName)) {
                continue;
            }
            // user ignored properties
            if (ignoredProperties != null && ignoredProperties.contains(propertyName)) {
                continue;
            }
            // interface ignored properties
            if (ignoredInterfaceProperties != null && ignoredInterfaceProperties.contains(propertyName)) {
                continue;
            }
            // target.get
            Method targetGetter = targetProperty.getReadMethod();
            // A target property without a getter or with a @Transient getter is never copied.
            if (targetGetter == null || targetGetter.isAnnotationPresent(Transient.class)) {
                continue;
            }
            // target.set
            Method targetSetter = targetProperty.getWriteMethod();
            // A missing or non-public setter skips the property.
            if (targetSetter == null || !Modifier.isPublic(targetSetter.getModifiers())) {
                continue;
            }
            // source.get
            PropertyDescriptor sourceProperty = null;
            Method srcGetter = null;
            // For the same class the target descriptor is reused, so no type check or second
            // transient check is needed.
            if (source.getClass() == target.getClass()) {
                sourceProperty = targetProperty;
                srcGetter = targetGetter;
            } else {
                sourceProperty = srcIntrospectionProxy.getPropertyDescriptor(propertyName, false);
                srcGetter = sourceProperty != null ? sourceProperty.getReadMethod() : null;
                // The source property must exist, be readable, not be @Transient and have a type
                // assignable to the target's type.
                if (srcGetter == null || srcGetter.isAnnotationPresent(Transient.class) || !ZReflectionUtils.isAssignable(targetProperty.getPropertyType(), sourceProperty.getPropertyType())) {
                    continue;
                }
            }

            try {
                // Any failure here, including one thrown by the filter or by a copy hook, is
                // rethrown as IllegalStateException naming the property.
                Object srcValue = srcGetter.invoke(source);
                // ignored nul value
                if (ignoreNullSourceValue && srcValue == null) {
                    continue;
                }
                // ignored not-null target value
                if (ignoreNotNullTargetValue) {
                    Object targetValue = targetGetter.invoke(target);
                    if (targetValue != null) {
                        continue;
                    }
                }
                // doCopy
                copyingTuple.sourceProperty = sourceProperty;
                copyingTuple.sourceValue = srcValue;
                copyingTuple.targetProperty = targetProperty;
                if ((filter == null || filter.isAcceptable(copyingTuple))) {
                    // Collection-typed targets go to copyCollection, which leaves them untouched
                    // unless a subclass overrides it.
                    if (Collection.class.isAssignableFrom(copyingTuple.targetProperty.getPropertyType())) {
                        copyCollection(copyingTuple);
                    } else {
                        copySingleValue(copyingTuple);
                    }
                }
            } catch (Throwable cause) {
                throw new IllegalStateException("failed to copy property [" + propertyName + "] from source[" + source + "] to target : " + target, cause);
            }
        }
        return this;
    }

    // is auditable property
    protected boolean isAuditable(String propertyName) {
        // These names count as auditable only when the target is an AuditableEntity and
        // ignoreAuditables is true.
        switch (propertyName) {
            case "createdUser" :
            case "createdUserRn" :
            case "lastUpdatedUser" :
            case "lastUpdatedUserRn" :
            case "createdTime" :
            case "lastUpdatedTime" :
                return true;
            default :
                return false;
        }
    }

    /**
     * single value copying
     * 
     * @param copyingTuple
     * @throws Exception
     */
    protected void copySingleValue(CopyingTuple copyingTuple) throws Exception {
        copyingTuple.targetProperty.getWriteMethod().invoke(copyingTuple.target, copyingTuple.sourceValue);
    }

    /**
     * collection value copying, not implemented by default.
     * 
     * @param copyingTuple
     * @throws Exception
     */
    protected void copyCollection(CopyingTuple copyingTuple) throws Exception {
    }

    /**
     * complete copying tuple with property descriptors and values
     *
     */
    public class CopyingTuple {
        protected final Object source;
        protected PropertyDescriptor sourceProperty;
        protected Object sourceValue;
        protected Object target;
        protected PropertyDescriptor targetProperty;

        /**
         * The target is assigned once here and not reassigned in this class, while the property
         * fields change for each copied property.
         */
        protected CopyingTuple(Object source, Object target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public String toString() {
            // This needs targetProperty to be set and throws NullPointerException before the first
            // property is assigned.
            return target.getClass().getSimpleName() + "#" + targetProperty.getName();
        }

        /**
         * @return the source
         */
        public Object getSource() {
            return source;
        }

        /**
         * @return the sourceProperty
         */
        public PropertyDescriptor getSourceProperty() {
            return sourceProperty;
        }

        /**
         * @return the sourceValue
         */
        public Object getSourceValue() {
            return sourceValue;
        }

        /**
         * @return the target
         */
        public Object getTarget() {
            return target;
        }

        /**
         * @return the targetProperty
         */
        public PropertyDescriptor getTargetProperty() {
            return targetProperty;
        }
    }
}
