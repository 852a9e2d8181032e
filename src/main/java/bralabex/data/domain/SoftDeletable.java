/*
 * Boxed Boolean accessors, so the deleted flag may be null as well as true or false.
 */
package bralabex.data.domain;

/**
 * 软删除的实体: removed by setting deleted to true.
 */
public interface SoftDeletable {
	Boolean getDeleted();

	void setDeleted(Boolean deleted);
}
