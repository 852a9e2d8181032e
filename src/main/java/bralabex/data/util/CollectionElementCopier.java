/*
 * Picks a target element class for a source entity, then copies the source into that target.
 */
package bralabex.data.util;

import bralabex.data.domain.UuidEntity;

public interface CollectionElementCopier {

    Class<?> getTargetElementClass(UuidEntity srcElement);

    void copy(UuidEntity srcElement, UuidEntity targetElement);

}
