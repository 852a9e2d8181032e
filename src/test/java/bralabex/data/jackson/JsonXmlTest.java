/*
 * Checks JacksonUtils round trips of an entity, the order in which it calls the SerializableObject
 * hooks, and EntityIdentifierAdapter's class-comma-id text form, including empty and malformed
 * input.
 */
package bralabex.data.jackson;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import bralabex.core.io.SerializableObject;
import bralabex.data.domain.UuidEntity;
import bralabex.data.util.ZEntityUtils;
import bralabex.data.xml.EntityIdentifierAdapter;
import testapp.domain.Customer;
import testapp.domain.PurchaseOrder;

/** JSON and XML helpers. */
class JsonXmlTest {
	/** Records the hooks JacksonUtils calls. */
	public static class Hooked implements SerializableObject {
		/**
		 * Static, so the hook calls from both writing and reading land in one list, which the
		 * assertion expects to start empty.
		 */
		static final List<String> calls = new ArrayList<>();
		public String value;

		@Override
		public void preMarshal() {
			calls.add("pre");
		}

		@Override
		public void postMarshal() {
			calls.add("post");
		}

		@Override
		public void postUnmarshal() {
			calls.add("unmarshal");
		}
	}

	/** Counts the instances made of it. */
	public static class Counted {
		/**
		 * A static counter read after the adapter rejects this class, proving it was never
		 * constructed.
		 */
		static int created;

		public Counted() {
			created++;
		}
	}

	@Test
	void entityRoundTripsThroughJson() {
		PurchaseOrder order = ZEntityUtils.newEntityWithId(PurchaseOrder.class, "o1");
		order.setName("ann");
		order.setAmount(new BigDecimal("1.5"));
		String json = JacksonUtils.toJson(order);
		// Properties left null, such as the unset owner, are left out of the JSON.
		assertThat(json).contains("\"id\":\"o1\"", "\"name\":\"ann\"").doesNotContain("owner", "null");
		PurchaseOrder back = JacksonUtils.toObject(json, PurchaseOrder.class);
		assertThat(back.getId()).isEqualTo("o1");
		// isEqualByComparingTo ignores BigDecimal scale, so a value read back as 1.50 would still
		// pass.
		assertThat(back.getAmount()).isEqualByComparingTo("1.5");
		Map<?, ?> map = JacksonUtils.toMap(json);
		assertThat(map.get("name")).isEqualTo("ann");

		Hooked hooked = new Hooked();
		hooked.value = "v";
		JacksonUtils.toObject(JacksonUtils.toJson(hooked), Hooked.class);
		// One toJson followed by one toObject calls preMarshal, then postMarshal, then
		// postUnmarshal, in that order.
		assertThat(Hooked.calls).containsExactly("pre", "post", "unmarshal");
		// Malformed JSON surfaces as IllegalArgumentException.
		assertThatThrownBy(() -> JacksonUtils.toObject("{", Customer.class)).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void entityIdentifierAdapterWritesClassAndId() throws Exception {
		EntityIdentifierAdapter adapter = new EntityIdentifierAdapter();
		String text = adapter.marshal(ZEntityUtils.newEntityWithId(Customer.class, "c2"));
		// The text is the entity's class name and its id joined by a comma, e.g.
		// testapp.domain.Customer,c2.
		assertThat(text).isEqualTo(Customer.class.getName() + ",c2");
		UuidEntity back = adapter.unmarshal(text);
		assertThat(back).isInstanceOf(Customer.class);
		assertThat(back.getId()).isEqualTo("c2");
		// An entity without an id gives empty text, and empty text gives null.
		assertThat(adapter.marshal(new Customer())).isEmpty();
		assertThat(adapter.unmarshal("")).isNull();
		// Text without a comma, an unknown class name, and a class that is not an entity are all
		// rejected with IllegalArgumentException.
		assertThatThrownBy(() -> adapter.unmarshal("noComma")).isInstanceOf(IllegalArgumentException.class);
		assertThatThrownBy(() -> adapter.unmarshal("no.such.Class,1")).isInstanceOf(IllegalArgumentException.class);
		assertThatThrownBy(() -> adapter.unmarshal(Counted.class.getName() + ",1")).isInstanceOf(IllegalArgumentException.class);
		assertThat(Counted.created).isZero();
	}
}
