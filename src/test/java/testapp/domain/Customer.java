/*
 * JPA entity for t_customer that the tests save and query; it also serves as the auditing user
 * type, so its created-user and last-updated-user fields point back at Customer. Through
 * UuidEntity and the three interfaces it carries a soft-delete flag, a version number and audit
 * fields. The name doubles as the record name. Its sex code is tied to the 'sex' category of the
 * all-in-one code table, with sexText named as its secondary property.
 */
package testapp.domain;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import bralabex.data.codetext.CodeTextInfo;
import bralabex.data.domain.AuditableEntity;
import bralabex.data.domain.SoftDeletable;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.VersionAware;
import bralabex.data.jpa.SecondaryProperties;

@Entity
@Table(name = "t_customer")
public class Customer extends UuidEntity implements SoftDeletable, VersionAware, AuditableEntity<Customer> {
	private String name;
	private String sexCode;
	private String sexText;
	private BigDecimal amount;
	private Date created;
	private Boolean deleted;
	private Integer version;
	private Customer createdUser;
	private String createdUserRn;
	private Date createdTime;
	private Customer lastUpdatedUser;
	private String lastUpdatedUserRn;
	private Date lastUpdatedTime;

	public Customer() {
	}

	/**
	 * Leaves every other field null, including the audit and version fields.
	 */
	public Customer(String name) {
		this.name = name;
	}

	/**
	 * Transient keeps the derived record name from being mapped as a column of its own.
	 */
	@Transient
	@Override
	public String getRecordName() {
		return name;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	/**
	 * The table "sex" matches the category of that name in bm_allInOne, whose codes are '1' and
	 * '2'.
	 */
	@CodeTextInfo(table = "sex")
	@SecondaryProperties("sexText")
	public String getSexCode() { return sexCode; }
	public void setSexCode(String sexCode) { this.sexCode = sexCode; }
	public String getSexText() { return sexText; }
	public void setSexText(String sexText) { this.sexText = sexText; }
	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal amount) { this.amount = amount; }
	public Date getCreated() { return created; }
	public void setCreated(Date created) { this.created = created; }
	@Override public Boolean getDeleted() { return deleted; }
	@Override public void setDeleted(Boolean deleted) { this.deleted = deleted; }
	@Override public Integer getVersion() { return version; }
	@Override public void setVersion(Integer version) { this.version = version; }
	/**
	 * Self-reference: a customer's creator is itself a Customer, matching the UserFetcher of
	 * Customer in TestApplication.
	 */
	@ManyToOne
	@Override public Customer getCreatedUser() { return createdUser; }
	@Override public void setCreatedUser(Customer user) { this.createdUser = user; }
	@Override public String getCreatedUserRn() { return createdUserRn; }
	@Override public void setCreatedUserRn(String rn) { this.createdUserRn = rn; }
	@Override public Date getCreatedTime() { return createdTime; }
	@Override public void setCreatedTime(Date date) { this.createdTime = date; }
	@ManyToOne
	@Override public Customer getLastUpdatedUser() { return lastUpdatedUser; }
	@Override public void setLastUpdatedUser(Customer user) { this.lastUpdatedUser = user; }
	@Override public String getLastUpdatedUserRn() { return lastUpdatedUserRn; }
	@Override public void setLastUpdatedUserRn(String rn) { this.lastUpdatedUserRn = rn; }
	@Override public Date getLastUpdatedTime() { return lastUpdatedTime; }
	@Override public void setLastUpdatedTime(Date date) { this.lastUpdatedTime = date; }
}
