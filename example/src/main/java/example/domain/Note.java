/*
 * A JPA entity with one text property, plus the deleted flag and version number that the
 * overridden SoftDeletable and VersionAware accessors read and write.
 */
package example.domain;

import javax.persistence.Entity;

import bralabex.data.domain.SoftDeletable;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.VersionAware;

@Entity
public class Note extends UuidEntity implements SoftDeletable, VersionAware {
	private String text;
	/**
	 * Boxed, so a new Note holds null here, not false, until something sets it.
	 */
	private Boolean deleted;
	private Integer version;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public Boolean getDeleted() {
		return deleted;
	}

	@Override
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public Integer getVersion() {
		return version;
	}

	@Override
	public void setVersion(Integer version) {
		this.version = version;
	}
}
