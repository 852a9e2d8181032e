/*
 * Order entity in t_order that links to one Customer as owner and lists its OrderItems. The owner
 * link names the customerTable code table. ownerName and ownerAmount are declared as its secondary
 * properties, each marked as referring to the matching Customer property. The flags integer and
 * the creation date are plain columns.
 */
package testapp.domain;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import bralabex.data.domain.PropertyValueRefs;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.ManyToOneExtension;
import bralabex.data.jpa.SecondaryProperties;

@Entity
@Table(name = "t_order")
public class PurchaseOrder extends UuidEntity {
	private String name;
	private BigDecimal amount;
	private Date created;
	private Integer flags;
	private Customer owner;
	private String ownerName;
	private BigDecimal ownerAmount;
	private List<OrderItem> items;

	public PurchaseOrder() {
	}

	/**
	 * BigDecimal.valueOf keeps the amount exact at scale 0, so 250 stays 250 rather than 250.00.
	 */
	public PurchaseOrder(String name, Customer owner, int amount) {
		this.name = name;
		this.owner = owner;
		this.amount = BigDecimal.valueOf(amount);
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal amount) { this.amount = amount; }
	public Date getCreated() { return created; }
	public void setCreated(Date created) { this.created = created; }
	public Integer getFlags() { return flags; }
	public void setFlags(Integer flags) { this.flags = flags; }
	/**
	 * customerTable is the code table that CustomerTableDefinition registers, whose text is the
	 * customer name prefixed with T-.
	 */
	@ManyToOne
	@ManyToOneExtension(oneCodeTextTable = "customerTable")
	@SecondaryProperties({ "ownerName", "ownerAmount" })
	public Customer getOwner() { return owner; }
	public void setOwner(Customer owner) { this.owner = owner; }
	@PropertyValueRefs(targetEntity = Customer.class, property = "name")
	public String getOwnerName() { return ownerName; }
	public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
	@PropertyValueRefs(targetEntity = Customer.class, property = "amount")
	public BigDecimal getOwnerAmount() { return ownerAmount; }
	public void setOwnerAmount(BigDecimal ownerAmount) { this.ownerAmount = ownerAmount; }
	/**
	 * Inverse side: adding to this list alone stores no link, so OrderItem.order must be set as
	 * well.
	 */
	@OneToMany(mappedBy = "order")
	public List<OrderItem> getItems() { return items; }
	public void setItems(List<OrderItem> items) { this.items = items; }
}
