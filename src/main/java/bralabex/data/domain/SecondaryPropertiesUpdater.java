/*
 * One method taking the entity and the onlyUpdateNullSps flag.
 */
package bralabex.data.domain;

/**
 * Fills the secondary properties of an entity from its primary properties.
 */
public interface SecondaryPropertiesUpdater {
	void update(UuidEntity entity, boolean onlyUpdateNullSps);
}
