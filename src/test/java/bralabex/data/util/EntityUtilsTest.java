/*
 * Unit tests of ZEntityUtils and SimpleCollectionElementCopier that need no Spring context. They
 * cover building entities from ids, reading ids back, filling null numbers with zero, and copying
 * properties under the default and the configurable ignore rules. full builds a source customer
 * with every property these rules look at already set.
 */
package bralabex.data.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import bralabex.data.domain.SoftDeletable;
import testapp.domain.Customer;

/** Entity utilities and copiers. */
class EntityUtilsTest {

	private static Customer full(String name) {
		// The id is set directly, and version 3, deleted true and createdTime epoch 0 give each
		// ignore rule a value to skip or copy.
		Customer c = ZEntityUtils.newEntityWithId(Customer.class, "id-" + name);
		c.setName(name);
		c.setAmount(BigDecimal.TEN);
		c.setVersion(3);
		c.setDeleted(true);
		c.setCreatedTime(new Date(0));
		return c;
	}

	@Test
	void idsMakeEntitiesAndBack() {
		// Ids in the string are split on commas and trimmed, so "a, b" gives "a" and "b".
		List<Customer> fromString = ZEntityUtils.newEntitiesWithIds(Customer.class, "a, b");
		assertThat(fromString).extracting(Customer::getId).containsExactly("a", "b");
		assertThat(ZEntityUtils.newEntitiesWithIds(Customer.class, Arrays.asList(1, 2))).extracting(Customer::getId).containsExactly("1", "2");
		assertThatThrownBy(() -> ZEntityUtils.newEntitiesWithIds(Customer.class, "")).isInstanceOf(IllegalArgumentException.class);
		// The plain string has no id and leaves an empty slot, giving "a,,b".
		assertThat(ZEntityUtils.joinIds(new Object[] { fromString.get(0), "plain", fromString.get(1) })).isEqualTo("a,,b");
		assertThat(ZEntityUtils.getIds(fromString)).containsExactly("a", "b");
	}

	@Test
	void initNumberPropertiesFillsNullNumbersOnly() {
		Customer c = new Customer("c");
		c.setVersion(5);
		ZEntityUtils.initNumberProperties(c);
		assertThat(c.getAmount()).isEqualTo(BigDecimal.ZERO);
		assertThat(c.getVersion()).isEqualTo(5);
		Customer d = new Customer("d");
		// Names in the set are skipped, so version stays null while amount becomes zero.
		ZEntityUtils.initNumberProperties(d, new HashSet<>(Collections.singleton("version")));
		assertThat(d.getVersion()).isNull();
		assertThat(d.getAmount()).isEqualTo(BigDecimal.ZERO);
	}

	@Test
	void copyPropertiesFollowsTheIgnoreRules() {
		Customer target = new Customer("target");
		// By default id, version and audit times are not copied, and the extra "amount" argument
		// is skipped too; deleted is copied.
		ZEntityUtils.copyProperties(full("source"), target, "amount");
		assertThat(target.getName()).isEqualTo("source");
		assertThat(target.getDeleted()).isTrue();
		assertThat(target.getId()).isNull();
		assertThat(target.getVersion()).isNull();
		assertThat(target.getCreatedTime()).isNull();
		assertThat(target.getAmount()).isNull();

		Customer all = new Customer();
		ZEntityUtils.createCopier().ignoreId(false).ignoreVersion(false).ignoreAuditables(false).copy(full("s"), all);
		assertThat(all.getId()).isEqualTo("id-s");
		assertThat(all.getVersion()).isEqualTo(3);
		assertThat(all.getCreatedTime()).isEqualTo(new Date(0));

		Customer kept = new Customer("kept");
		Customer source = full("s");
		source.setSexCode(null);
		kept.setSexCode("1");
		// The non-null target name is kept and sexCode stays "1". SoftDeletable's deleted is
		// ignored and sexText is filtered out, while the null target amount takes the source's
		// ten.
		ZEntityUtils.createCopier().ignoreNullSourceValue(true).ignoreNotNullTargetValue(true).ignoreInterfaces(SoftDeletable.class)
				.filter(tuple -> !tuple.getTargetProperty().getName().equals("sexText")).copy(source, kept);
		assertThat(kept.getName()).isEqualTo("kept");
		assertThat(kept.getSexCode()).isEqualTo("1");
		assertThat(kept.getDeleted()).isNull();
		assertThat(kept.getAmount()).isEqualTo(BigDecimal.TEN);
	}

	@Test
	void collectionElementCopierCopiesIntoTheSameClass() {
		Customer copy = new Customer();
		assertThat(SimpleCollectionElementCopier.DEFAULT.getTargetElementClass(full("e"))).isEqualTo(Customer.class);
		// The property names passed to the constructor are ignored, so name stays null while
		// amount is copied.
		new SimpleCollectionElementCopier("name").copy(full("e"), copy);
		assertThat(copy.getName()).isNull();
		assertThat(copy.getAmount()).isEqualTo(BigDecimal.TEN);
	}
}
