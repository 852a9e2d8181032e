/*
 * Exercises the finder, count and aggregate methods of CommonDao against one shared set of 1100
 * stored customers. The per-class test lifecycle lets the non-static @BeforeAll method persist the
 * rows once through CommonService and record their generated ids in an instance field. The tests
 * then read that field by position, so ids.get(i) is the customer named "n" + i with amount i.
 */
package bralabex.data.jpa;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import bralabex.data.service.CommonService;
import testapp.TestApplication;
import testapp.domain.Customer;
import testapp.domain.OrderItem;

/** The DAO's finders. */
@SpringBootTest(classes = TestApplication.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QueryTest {
	@Autowired
	CommonService service;
	@Autowired
	CommonDao dao;

	/**
	 * Filled in persist order by storeCustomers; index i holds the id of customer "n" + i.
	 */
	final List<String> ids = new ArrayList<>();

	@BeforeAll
	void storeCustomers() {
		List<Customer> customers = new ArrayList<>();
		for (int i = 0; i < 1100; i++) {
			Customer c = new Customer("n" + i);
			c.setAmount(BigDecimal.valueOf(i));
			// Only n0 has a null sex code, which lets the null-property finder cases below tell a
			// null match from a non-null one.
			c.setSexCode(i == 0 ? null : "1");
			customers.add(c);
		}
		service.persist(customers);
		customers.forEach(c -> ids.add(c.getId()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void findersReturnTheMatchingRows() {
		assertThat(dao.findAll(Customer.class, "from Customer where amount < ?1 order by amount", new BigDecimal(3)))
				.extracting(Customer::getName).containsExactly("n0", "n1", "n2");
		assertThat((List<Object>) dao.findAllBySQL("select name from t_customer where amount = ?1", 7)).containsExactly("n7");
		// A null value in the property array matches a null column: n0 is found, while n1, whose
		// code is "1", is not.
		assertThat(dao.<Customer>findAllByProperties(Customer.class, new String[] { "name", "sexCode" }, new Object[] { "n0", null }))
				.hasSize(1);
		assertThat(dao.<Customer>findAllByProperties(Customer.class, new String[] { "name", "sexCode" }, new Object[] { "n1", null }))
				.isEmpty();
		assertThat(dao.<Customer>findFirstByProperty(Customer.class, "name", "n5").getAmount()).isEqualByComparingTo("5");
		// Same query as the first assertion, but only the first of n0, n1 and n2 is kept.
		assertThat(dao.findFirstFew(1, Customer.class, "from Customer where amount < ?1 order by amount", new BigDecimal(3)))
				.extracting(Customer::getName).containsExactly("n0");
		assertThat(dao.count(Customer.class)).isEqualTo(1100);
		// Amounts 1000 through 1099 meet the bound, giving 100 rows.
		assertThat(dao.getSingleLong("select count(c) from Customer c where amount >= ?1", new BigDecimal(1000))).isEqualTo(100);
		// No row has a negative amount, so the SQL sum is null; the expected zero shows the method
		// turns that null into zero.
		assertThat(dao.getSingleBigDecimal("select sum(amount) from Customer where amount < 0")).isEqualByComparingTo("0");
		assertThat(dao.getSingleLongBySQL("select max(amount) from t_customer")).isEqualTo(1099);
	}

	@Test
	void findByIdsQueriesLongListsInBatches() {
		// Shuffling checks that the result does not depend on the order of the 1100 ids; only
		// membership is compared.
		List<String> shuffled = new ArrayList<>(ids);
		Collections.shuffle(shuffled);
		List<Customer> found = dao.findByIds(Customer.class, shuffled);
		assertThat(found).hasSize(1100).extracting(Customer::getId).containsExactlyInAnyOrderElementsOf(ids);
		// The ids may also be passed as one comma-separated string.
		assertThat(dao.<Customer>findByIds(Customer.class, ids.get(3) + "," + ids.get(4))).hasSize(2);
	}

	@Test
	void uniqueTellsWhetherOtherRowsHoldTheValues() {
		// The stored n8 does not clash with its own row, an unsaved customer with the same name
		// does, and a name no row holds is unique.
		Customer stored = dao.find(Customer.class, ids.get(8));
		assertThat(dao.unique(stored, new String[] { "name" })).isTrue();
		assertThat(dao.unique(new Customer("n8"), new String[] { "name" })).isFalse();
		assertThat(dao.unique(new Customer("fresh"), new String[] { "name" })).isTrue();
	}

	@Test
	@SuppressWarnings("rawtypes")
	void rowsAsMapsAndNamedParameters() {
		// The alias NAME is read back as "name" and the unaliased amount as "AMOUNT", so the map
		// lookups ignore the case of column labels.
		List<?> rows = dao.findAllInMapBySQL("select name AS NAME, amount from t_customer where amount = ?1", 9);
		Map row = (Map) rows.get(0);
		assertThat(row.get("name")).isEqualTo("n9");
		assertThat(row.get("AMOUNT")).isNotNull();
		List<Map> jpqlRows = dao.findAllInMap("select c.name as name from Customer c where c.amount = ?1", new BigDecimal(10));
		assertThat(jpqlRows.get(0).get("NAME")).isEqualTo("n10");
		// Named parameters such as :a are bound from the map keys, for both the JPQL and the
		// native query.
		assertThat(dao.createQuery("select c.name from Customer c where c.amount = :a", Collections.singletonMap("a", new BigDecimal(11)))
				.getResultList()).containsExactly("n11");
		assertThat(dao.createSQLQuery("select name from t_customer where amount = :a", Collections.singletonMap("a", 12))
				.getResultList()).containsExactly("n12");
	}

	@Test
	void findByRealityIdReadsTheBtmElseTheId() {
		assertThat(dao.<Customer>findByRealityId(Customer.class, ids.get(6)).getName()).isEqualTo("n6");
		assertThat(dao.<Customer>findByRealityId(Customer.class, "unknown")).isNull();
		// A Customer is found by its id, but for OrderItem the btm value is the key: its btm finds
		// the item, while its id finds nothing.
		OrderItem item = new OrderItem(null, "pen", 1);
		service.persist(item);
		assertThat(dao.<OrderItem>findByRealityId(OrderItem.class, item.getBtm()).getId()).isEqualTo(item.getId());
		assertThat(dao.<OrderItem>findByRealityId(OrderItem.class, item.getId())).isNull();
	}
}
