/*
 * Boxed Integer accessors, so the version may be null as well as a number.
 */
package bralabex.data.domain;

/**
 * 带版本号的实体.
 */
public interface VersionAware {
	Integer getVersion();

	void setVersion(Integer version);
}
