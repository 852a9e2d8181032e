/*
 * Checks that AbstractPropertyInfo.getInfo resolves dotted property paths on the test entities
 * into the right kind of info and caches it. It also evaluates infos on objects, including a null
 * along the path and the lazy creation of a collection property, and checks a field path on a
 * plain class whose superclass is a library type.
 */
package bralabex.data.domain.support;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.expression.spel.SpelEvaluationException;

import bralabex.data.domain.UuidEntity;
import testapp.TestApplication;
import testapp.domain.Customer;
import testapp.domain.OrderItem;
import testapp.domain.PurchaseOrder;

/** Property paths. */
@SpringBootTest(classes = TestApplication.class)
class PropertyPathTest {
	@Test
	void pathsGiveTheirKindOfInfo() {
		// owner.name ends on a plain property, so its leaf owner class is Customer, the type of
		// owner.
		AbstractPropertyInfo ownerName = AbstractPropertyInfo.getInfo(PurchaseOrder.class, "owner.name");
		assertThat(ownerName).isInstanceOf(SimplePropertyInfo.class);
		assertThat(ownerName.getLeafOwnerClass()).isEqualTo(Customer.class);
		assertThat(ownerName.getLeafPropertyName()).isEqualTo("name");
		assertThat(AbstractPropertyInfo.<AbstractPropertyInfo>getInfo(PurchaseOrder.class, "owner")).isInstanceOf(ManyToOneInfo.class);
		OneToManyInfo items = AbstractPropertyInfo.getInfo(PurchaseOrder.class, "items");
		assertThat(items.getTargetEntityClass()).isEqualTo(OrderItem.class);
		assertThat(AbstractPropertyInfo.<AbstractPropertyInfo>getInfo(OrderItem.class, "order.owner.name").getPath().getSegments())
				.containsExactly("order", "owner", "name");
		// A second lookup of the same class and path returns the same instance, so infos are
		// cached.
		assertThat((Object) AbstractPropertyInfo.getInfo(PurchaseOrder.class, "owner.name")).isSameAs(ownerName);
	}

	/** An ordinary class whose superclass lies in a library package. */
	public static class Timer extends org.springframework.util.StopWatch {
		public String getLabel() {
			return getId();
		}
	}

	@Test
	void fieldPathKeepsAnOrdinarySubclassAsRoot() {
		AbstractFieldPathInfo.RefPath path = new AbstractFieldPathInfo.RefPath(Timer.class, "label");
		assertThat(path.getRootClass()).isEqualTo(Timer.class);
		// label is declared on Timer itself, so the root class stays Timer and the path to the
		// leaf owner is empty.
		assertThat(path.getLeafOwnerPath()).isEmpty();
	}

	@Test
	void infosWorkOnObjects() {
		PurchaseOrder order = new PurchaseOrder("o", new Customer("ann"), 1);
		AbstractPropertyInfo ownerName = AbstractPropertyInfo.getInfo(PurchaseOrder.class, "owner.name");
		assertThat((String) ownerName.eval(order)).isEqualTo("ann");
		assertThat((Object) ownerName.getLeafOwner(order)).isSameAs(order.getOwner());

		order.setOwner(null);
		// With owner set to null, eval with true yields null while plain eval throws
		// SpelEvaluationException, so the flag decides whether navigation is null-safe.
		assertThat((Object) ownerName.eval(order, true)).isNull();
		assertThatThrownBy(() -> ownerName.eval(order)).isInstanceOf(SpelEvaluationException.class);

		OneToManyInfo items = AbstractPropertyInfo.getInfo(PurchaseOrder.class, "items");
		// The first call creates and sets an empty collection, and the second returns that same
		// collection instead of replacing it.
		Collection<UuidEntity> created = items.ensureCollectionProperty(order);
		assertThat(order.getItems()).isSameAs(created).isEmpty();
		assertThat(items.ensureCollectionProperty(order)).isSameAs(created);
	}
}
