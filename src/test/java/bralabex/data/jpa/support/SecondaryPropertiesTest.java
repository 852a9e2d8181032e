/*
 * Checks that SecondaryPropertiesUpdater fills derived properties. It takes the text for a code
 * from the code tables that CodeTextData creates, and an order's owner fields from the referenced
 * customer. The customer bob and the code data are stored once for the class.
 */
package bralabex.data.jpa.support;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import bralabex.data.domain.SecondaryPropertiesUpdater;
import bralabex.data.service.CommonService;
import testapp.CodeTextData;
import testapp.TestApplication;
import testapp.domain.Customer;
import testapp.domain.PurchaseOrder;

/** Secondary properties from code tables and referenced entities. */
@SpringBootTest(classes = TestApplication.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SecondaryPropertiesTest {
	@Autowired
	CommonService service;
	@Autowired
	SecondaryPropertiesUpdater updater;

	Customer bob;

	@BeforeAll
	void createData() {
		CodeTextData.create(service);
		bob = new Customer("bob");
		bob.setAmount(new BigDecimal("7.5"));
		service.persist(bob);
	}

	@Test
	void codeTextPropertyGetsItsText() {
		Customer c = new Customer("c");
		c.setSexCode("2");
		// Sex code 2 gets the text the code table holds for it.
		updater.update(c, false);
		assertThat(c.getSexText()).isEqualTo("女");
	}

	@Test
	void referencedEntityFillsItsRefs() {
		PurchaseOrder order = new PurchaseOrder("o", bob, 1);
		order.setOwnerAmount(BigDecimal.ONE);
		updater.update(order, true);
		// ownerName comes from the customer's code table, ownerAmount is kept (only null ones are filled)
		assertThat(order.getOwnerName()).isEqualTo("T-bob");
		assertThat(order.getOwnerAmount()).isEqualByComparingTo("1");

		// With false the existing ownerAmount is overwritten by the customer's 7.5, unlike the
		// true call above.
		updater.update(order, false);
		// amount is not in the code table: it is read from the entity
		assertThat(order.getOwnerAmount()).isEqualByComparingTo("7.5");

		// With no owner, both derived fields are reset to null.
		order.setOwner(null);
		updater.update(order, false);
		assertThat(order.getOwnerName()).isNull();
		assertThat(order.getOwnerAmount()).isNull();
	}
}
