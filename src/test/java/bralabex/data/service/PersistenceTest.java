/*
 * Drives CommonService through persisting, finding, merging and removing customers. It also checks
 * the defaults and audit fields stamped on persist, batch updates and deletes, and the
 * ConversionService mapping between ids and entities. The current user for auditing is the static
 * TestApplication.currentUser, which logout resets after every test. A listener registered by
 * LateListenerConfiguration records each persisted customer's createdTime, which lets one test see
 * the order in which entity listeners run.
 */
package bralabex.data.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;

import bralabex.data.DataNotFoundException;
import bralabex.data.domain.EntityListener;
import bralabex.data.domain.support.EntityCallbackAdapter;
import bralabex.data.util.ZEntityUtils;
import testapp.TestApplication;
import testapp.domain.Customer;

/** Persistence through the service, auditing, conversion. */
@SpringBootTest(classes = { TestApplication.class, PersistenceTest.LateListenerConfiguration.class })
class PersistenceTest {
	@Autowired
	CommonService service;
	@Autowired
	ConversionService conversionService;

	/** An application's own listener, ordinal 5: called after the auditor (ordinal 0). */
	@TestConfiguration
	static class LateListenerConfiguration {
		/**
		 * Static so the anonymous listener and the test can share it;
		 * listenersAreCalledInOrdinalOrder clears it before use.
		 */
		static final List<Date> createdTimesSeen = new ArrayList<>();

		@Bean
		EntityListener lateListener() {
			return new EntityCallbackAdapter() {
				@Override public int getOrdinal() { return 5; }
				@Override public boolean supports(Object entity) { return entity instanceof Customer; }
				@Override public void prePersist(Object entity) { createdTimesSeen.add(((Customer) entity).getCreatedTime()); }
			};
		}
	}

	@AfterEach
	void logout() {
		// Without this reset, a user set by one test would be stamped on the entities created in
		// the next.
		TestApplication.currentUser = null;
	}

	@Test
	void persistFindMergeAndRemove() {
		Customer a = new Customer("a");
		Customer b = new Customer("b");
		b.setPredeterminedId("predetermined-b");
		service.persist(new Customer[] { a, b });
		// A generated id has 32 characters, while a predetermined id is kept unchanged.
		assertThat(a.getId()).hasSize(32);
		assertThat(b.getId()).isEqualTo("predetermined-b");

		Customer found = service.find(Customer.class, a.getId());
		assertThat(found.getName()).isEqualTo("a");
		found.setAmount(new BigDecimal("12.50"));
		service.merge(found);
		assertThat(((Customer) service.find(Customer.class, a.getId())).getAmount()).isEqualByComparingTo("12.5");

		// smartRemove leaves the row in place with deleted set, so find still returns it.
		service.smartRemove(service.find(Customer.class, a.getId()));
		Customer softRemoved = service.find(Customer.class, a.getId());
		assertThat(softRemoved.getDeleted()).isTrue();

		// A hard remove deletes the row. Afterwards find throws DataNotFoundException, whose
		// readable message names the class and the id.
		service.removeById(Customer.class, b.getId(), true);
		assertThatThrownBy(() -> service.find(Customer.class, b.getId())).isInstanceOf(DataNotFoundException.class)
				.satisfies(e -> assertThat(((DataNotFoundException) e).getReadableMessage())
						.contains(Customer.class.getName()).contains("predetermined-b"));
		// The last flag decides whether a missing id throws or is silently ignored.
		assertThatThrownBy(() -> service.removeById(Customer.class, "missing", true)).isInstanceOf(DataNotFoundException.class);
		service.removeById(Customer.class, "missing", false);
	}

	@Test
	void persistStampsDefaultsAndAudit() {
		Customer admin = new Customer("admin");
		service.persist(admin);
		// Without a current user, version starts at 0 and deleted at false, both times are the
		// same instant, and no creating user is set.
		assertThat(admin.getVersion()).isZero();
		assertThat(admin.getDeleted()).isFalse();
		assertThat(admin.getCreatedTime()).isNotNull().isEqualTo(admin.getLastUpdatedTime());
		assertThat(admin.getCreatedUser()).isNull();

		TestApplication.currentUser = admin;
		Customer c = new Customer("c");
		service.persist(c);
		Customer stored = service.find(Customer.class, c.getId());
		assertThat(stored.getCreatedUser().getId()).isEqualTo(admin.getId());
		// createdUserRn holds "admin", the name of the current user, next to the user reference.
		assertThat(stored.getCreatedUserRn()).isEqualTo("admin");

		stored.setName("c2");
		Customer merged = service.merge(stored);
		assertThat(merged.getLastUpdatedTime()).isAfterOrEqualTo(merged.getCreatedTime());
		assertThat(merged.getLastUpdatedUserRn()).isEqualTo("admin");
	}

	@Test
	void batchOperationsAndActions() {
		List<Customer> many = new ArrayList<>();
		// All 1201 rows share the name "batch", so the bulk update and delete counts can be
		// compared exactly.
		for (int i = 0; i < 1201; i++) {
			many.add(new Customer("batch"));
		}
		assertThat(service.persistOrMerge2(many)).hasSize(1201);
		assertThat(service.update("update Customer set amount = ?1 where name = ?2", BigDecimal.ONE, "batch")).isEqualTo(1201);
		assertThat(service.deleteInBatchByIds(Customer.class, ZEntityUtils.getIds(many))).isEqualTo(1201);
		// Once the batch delete has removed every row, the count comes back as zero.
		assertThat(service.run((ServiceReturningAction<Long>) r -> r.getDao().getSingleLong("select count(c) from Customer c where c.name = ?1", "batch")))
				.isZero();
	}

	@Test
	void conversionServiceTurnsIdsIntoEntitiesAndBack() {
		Customer d = new Customer("d");
		service.persist(d);
		// A string id converts to the stored entity, and the entity converts back to its id. An
		// unknown id fails with an IllegalArgumentException at the root of the cause chain.
		Customer converted = conversionService.convert(d.getId(), Customer.class);
		assertThat(converted.getName()).isEqualTo("d");
		assertThat(conversionService.convert(converted, String.class)).isEqualTo(d.getId());
		assertThatThrownBy(() -> conversionService.convert("no-such-id", Customer.class))
				.hasRootCauseInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void listenersAreCalledInOrdinalOrder() {
		LateListenerConfiguration.createdTimesSeen.clear();
		service.persist(new Customer("late"));
		// A non-null createdTime shows that the ordinal-5 listener ran after the one that stamps
		// the time.
		assertThat(LateListenerConfiguration.createdTimesSeen).hasSize(1).doesNotContainNull();
	}

	@Test
	@SuppressWarnings("unchecked")
	void idsConvertToAListOfEntities() {
		Customer e = new Customer("e");
		Customer f = new Customer("f");
		service.persist(Arrays.asList(e, f));
		TypeDescriptor customers = TypeDescriptor.collection(List.class, TypeDescriptor.valueOf(Customer.class));
		// A comma-separated id string converts to a list of entities in the same order as the ids.
		assertThat((List<Customer>) conversionService.convert(e.getId() + "," + f.getId(), TypeDescriptor.valueOf(String.class), customers))
				.extracting(Customer::getName).containsExactly("e", "f");
	}
}
