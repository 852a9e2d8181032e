/*
 * Copies collection elements by taking the target class from the source element's runtime class
 * and copying properties across, passing the stored ignoredProperties on unchanged.
 */
package bralabex.data.util;

import bralabex.core.util.WamUtils;
import bralabex.data.domain.UuidEntity;

public class SimpleCollectionElementCopier implements CollectionElementCopier {

    /**
     * Shared instance whose ignoredProperties is null.
     */
    public static final SimpleCollectionElementCopier DEFAULT = new SimpleCollectionElementCopier(null);

    private final Object ignoredProperties;

    public SimpleCollectionElementCopier(Object ignoredProperties) {
        this.ignoredProperties = ignoredProperties;
    }

    @Override
    public Class<?> getTargetElementClass(UuidEntity srcElement) {
        // The target class comes from the source's runtime class, so it does not depend on the
        // declared element type.
        return WamUtils.findConcreteClass(srcElement.getClass());
    }

    @Override
    public void copy(UuidEntity srcElement, UuidEntity targetElement) {
        ZEntityUtils.copyProperties(srcElement, targetElement, ignoredProperties);
    }

}
