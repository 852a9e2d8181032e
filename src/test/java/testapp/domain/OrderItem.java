/*
 * A line of a purchase order, stored in t_order_item, holding a name, a quantity and the btm value
 * that its BtmAware contract reads and writes.
 */
package testapp.domain;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import bralabex.data.domain.BtmAware;
import bralabex.data.domain.UuidEntity;

@Entity
@Table(name = "t_order_item")
public class OrderItem extends UuidEntity implements BtmAware {
	private PurchaseOrder order;
	private String name;
	private Integer quantity;
	private String btm;

	public OrderItem() {
	}

	/**
	 * The int quantity is boxed, while the no-arg constructor leaves it null.
	 */
	public OrderItem(PurchaseOrder order, String name, int quantity) {
		this.order = order;
		this.name = name;
		this.quantity = quantity;
	}

	/**
	 * Owning side of PurchaseOrder.items: this column, not the list, stores the link.
	 */
	@ManyToOne
	public PurchaseOrder getOrder() { return order; }
	public void setOrder(PurchaseOrder order) { this.order = order; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Integer getQuantity() { return quantity; }
	public void setQuantity(Integer quantity) { this.quantity = quantity; }
	@Override public String getBtm() { return btm; }
	@Override public void setBtm(String btm) { this.btm = btm; }
}
