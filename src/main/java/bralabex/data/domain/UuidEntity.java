/*
 * Base for mapped entities whose string ids come from a nested Hibernate IdentifierGenerator. That
 * generator uses a predetermined id once when the caller has set one, and otherwise creates a new
 * id string. isNew treats a null id as new, which Spring Data uses to choose between persist and
 * merge. A PrePersist hook fills defaults for entities that also implement VersionAware,
 * SoftDeletable or BtmAware. EntityListenerProxy is attached so registered listeners see each
 * lifecycle event. extData is an unmapped map created lazily by ensureExtData.
 */
package bralabex.data.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.HibernateException;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.springframework.data.domain.Persistable;

import bralabex.core.util.ZStringUtils;

/**
 * 实体的基类。
 * 
 * <p>
 * 与默认的 GeneratedValue 不同，此基类提供一个可自定义 id 的机制（某些场景下需要用到）。
 * 
 * <pre>
 * SomeEntity e1 = new SomeEntity();
 * e1.setPredeterminedId(...);
 * dao.save(e1);
 * </pre>
 * 
 * "extData" 字段用于存储关联代码的临时数据，应避免将业务实体的属性放在此数据项中。
 * 
 * @see {@link BtmAware#getBtm()}
 */
@MappedSuperclass
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlTransient
@JsonIdentityInfo(generator = ObjectIdGenerators.None.class)
@EntityListeners(EntityListenerProxy.class)
public abstract class UuidEntity implements Persistable<String> {

	public static final String ID = "id";

	public static final String EXT_DATA = "extData";
	
	public static final String JOINED_ENTITY = "joined";

	private String id;
	/**
	 * Java-transient and unmapped, so it lives only in memory until the generator reads and clears
	 * it during a save.
	 */
	private transient String predeterminedId;
	private Map<String, Object> extData;

	/**
	 * The strategy names the nested SimpleUuidEntityIdGenerator by its binary name, with a dollar
	 * sign because it is a nested class.
	 */
	@Override
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "bralabex.data.domain.UuidEntity$SimpleUuidEntityIdGenerator")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 设置此不持久化到表字段，但在保存时预分配 ID。
	 * 
	 */
	public void setPredeterminedId(String predeterminedId) {
		this.predeterminedId = predeterminedId;
	}

	/**
	 * 真实 id。
	 * <p>
	 * 根据当前实体类是否实现 BtmAware 而分别返回不同的值。
	 * 
	 * @see {@link BtmAware}
	 */
	@Transient
	@JsonIgnore
	@XmlTransient
	public String getRealityId() {
		// For BtmAware entities the btm value is returned even when it is null; there is no
		// fallback to the id.
		BtmAware he = (this instanceof BtmAware ? (BtmAware) this : null);
		return (he != null ? he.getBtm() : getId());
	}

	/**
	 * 判断实体是否在更新数据库时被判定为 "新对象"。
	 * <p>
	 * <strong>[注意]</strong> 实体类并不持有此成员变量。
	 * 此处的 "新对象"是 JPA 的判定结果。JPA 根据实体描述据此判定更新数据库时是 保存或更新。
	 */
	@Transient
	@JsonIgnore
	@Override
	public boolean isNew() {
		// A predetermined id does not count here: the entity stays new until the save assigns the
		// id.
		return this.id == null;
	}

	@Transient
	public Map<String, Object> getExtData() {
		return extData;
	}

	public void setExtData(Map<String, Object> extData) {
		this.extData = extData;
	}

	/**
	 * 若 extData 尚未被赋值，则对其赋予默认值。
	 * 
	 * @return this.extData
	 */
	public Map<String, Object> ensureExtData() {
		// Created only on the first call, so callers can put entries without a null check. A
		// setExtData(null) is undone by the next call.
		if (extData == null) {
			extData = new HashMap<String, Object>(4);
		}

		return extData;
	}

	/**
	 * 持久化之前，填充成员变量的默认值，防止遗漏。
	 */
	@PrePersist
	protected void prePersist() {
		// Each default applies only while the value is still null, so values the caller set are
		// kept; a new VersionAware entity with no version is saved with version 0. Under JPA
		// callback ordering, EntityListenerProxy's prePersist runs before this method, so
		// listeners still see the unfilled nulls.
		if (this instanceof VersionAware) {
			VersionAware vEntity = (VersionAware) this;
			if (vEntity.getVersion() == null) {
				vEntity.setVersion(0);
			}
		}

		if (this instanceof SoftDeletable) {
			SoftDeletable sd = (SoftDeletable) this;
			if (sd.getDeleted() == null) {
				sd.setDeleted(Boolean.FALSE);
			}

		}

		if (this instanceof BtmAware) {
			BtmAware he = (BtmAware) this;
			if (he.getBtm() == null) {
				he.setBtm(ZStringUtils.createIdString());
			}
		}
	}

	@Override
	public String toString() {
		// Produces RecordName@hashCode[id]. The simple class name replaces the record name when
		// getRecordName returns null, and the bracket part is dropped while the id is null.
		StringBuilder result = ZStringUtils.sb(50);

		String temp = getRecordName();
		if (temp != null) {
			result.append(temp);
		} else {
			result.append(getClass().getSimpleName());
		}

		result.append('@').append(hashCode());

		if (getId() != null) {
			result.append('[').append(getId()).append(']');
		}

		return result.toString();
	}

	/**
	 * 获取此记录的名称
	 */
	@Transient
	@XmlTransient
	public String getRecordName() {
		// Returns null here, so toString shows the class name unless a subclass overrides this.
		return null;
	}

	// 实体Id生成器

	public static final class SimpleUuidEntityIdGenerator implements IdentifierGenerator {

		@Override
		public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
			UuidEntity entity = (UuidEntity) object;
			// The predetermined id is cleared as it is returned, so it serves exactly one
			// generation. A later save needs a newly set value.
			if (entity.predeterminedId != null) {
				String s = entity.predeterminedId;
				entity.predeterminedId = null;
				return s;
			}

			return ZStringUtils.createIdString();
		}

	}
}
