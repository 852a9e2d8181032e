/*
 * Builds JPA criteria queries through CriteriaQueryHelper over three customers, three purchase
 * orders and two order items stored once for the class. Predicate builders go into a helper's
 * builder collection. Then selectRoot, where with junctPredicates, and orderBy assemble the query,
 * and getResultList runs it. names and namesByName wrap that sequence and always sort by name
 * ascending, so expected lists are alphabetical. Other tests cover joins, exists and in
 * subqueries, copying builders between helpers, count and sum selections, and paging.
 */
package bralabex.data.jpa.support;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Function;

import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Predicate.BooleanOperator;
import javax.persistence.criteria.Selection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;

import bralabex.core.util.ZDateUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.data.jpa.support.SimplePredicateBuilder.Op;
import bralabex.data.service.CommonService;
import bralabex.data.util.PageIndexBasedPagination;
import testapp.TestApplication;
import testapp.domain.Customer;
import testapp.domain.OrderItem;
import testapp.domain.PurchaseOrder;

/** Criteria queries over the dao. */
@SpringBootTest(classes = TestApplication.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CriteriaQueryTest {
	@Autowired
	CommonService service;
	@Autowired
	CommonDao dao;

	@BeforeAll
	void storeData() {
		// Created times sit around the date bounds used below: bob before December 2014, alice at
		// 10:00 on 2014-12-15, abner in 2015. Abner alone has a null sex code.
		Customer alice = customer("alice", 10, "2014-12-15 10:00", "1");
		Customer bob = customer("bob", 20, "2014-11-30 23:00", "1");
		Customer abner = customer("abner", 30, "2015-01-01", null);
		service.persist(Arrays.asList(alice, bob, abner));
		PurchaseOrder o1 = new PurchaseOrder("o1", alice, 100);
		PurchaseOrder o2 = new PurchaseOrder("o2", bob, 200);
		PurchaseOrder o3 = new PurchaseOrder("o3", abner, 300);
		// Only o1 and o3 get items, and o3's item with 5 is the only one meeting the quantity ≥ 3
		// conditions below.
		service.persist(Arrays.asList(o1, o2, o3, new OrderItem(o1, "pen", 2), new OrderItem(o3, "ink", 5)));
	}

	private static Customer customer(String name, int amount, String created, String sexCode) {
		Customer c = new Customer(name);
		c.setAmount(BigDecimal.valueOf(amount));
		c.setCreated(ZDateUtils.parseString(created));
		c.setSexCode(sexCode);
		return c;
	}

	private List<String> names(PredicateBuilder... builders) {
		// A fresh helper per call keeps the conditions of one assertion out of the next.
		CriteriaQueryHelper<Customer, Customer> helper = new CriteriaQueryHelper<>(dao, Customer.class, Customer.class);
		helper.getPredicateBuilders().addAll(Arrays.asList(builders));
		return namesByName(helper, Customer::getName);
	}

	private static <T> List<String> namesByName(CriteriaQueryHelper<T, T> helper, Function<T, String> name) {
		helper.selectRoot().where(helper.junctPredicates(BooleanOperator.AND)).orderBy(helper.newOrder("name@asc"));
		List<String> names = new ArrayList<>();
		helper.getResultList().forEach(row -> names.add(name.apply(row)));
		return names;
	}

	@Test
	void simplePredicatesSelectTheRoot() {
		assertThat(names(SimplePredicateBuilder.createIfArgsOk("name@like_start", "ab"))).containsExactly("abner");
		assertThat(names(SimplePredicateBuilder.createIfArgsOk("amount@gte", "20"))).containsExactly("abner", "bob");
		// A month-only bound keeps alice at 2014-12-15 out. A day-only bound takes in her 10:00
		// row, and an hour bound of 09 leaves it out again.
		assertThat(names(SimplePredicateBuilder.createIfArgsOk("created@lte", "2014-12"))).containsExactly("bob");
		assertThat(names(SimplePredicateBuilder.createIfArgsOk("created@lte", "2014-12-15"))).containsExactly("alice", "bob");
		assertThat(names(SimplePredicateBuilder.createIfArgsOk("created@lte", "2014-12-15 09"))).containsExactly("bob");
		// The space-separated wildcard terms are joined with OR: al* finds alice and bo* finds
		// bob.
		assertThat(names(SimplePredicateBuilder.createIfArgsOk("name@smart_string_query", "al* bo*"))).containsExactly("alice", "bob");
		assertThat(names(new SimplePredicateBuilder("sexCode", Op.IS_NULL))).containsExactly("abner");
		List<String> many = new ArrayList<>();
		for (int i = 0; i < 600; i++) {
			many.add("x" + i);
		}
		many.add("bob");
		many.add("abner");
		// 600 unmatched names plus two real ones check that a long IN list still returns just
		// abner and bob.
		assertThat(names(new SimplePredicateBuilder("name", Op.IN, many))).containsExactly("abner", "bob");
		// ${} stands for the root and each ${?} takes the next argument, so 10 < amount < 30
		// leaves only bob at 20.
		assertThat(names(new JpqlPredicateBuilder("${}.amount > ${?} and ${}.amount < ${?}", new BigDecimal(10), new BigDecimal(30))))
				.containsExactly("bob");
		assertThat(names(PredicateBuilder.or(SimplePredicateBuilder.createIfArgsOk("name@eq", "alice"),
				SimplePredicateBuilder.createIfArgsOk("amount@eq", 30)))).containsExactly("abner", "alice");
		// A blank argument yields no builder at all rather than a condition on a blank value.
		assertThat(SimplePredicateBuilder.createIfArgsOk("name@eq", " ")).isNull();

		CriteriaQueryHelper<Customer, Customer> notAbove = new CriteriaQueryHelper<>(dao, Customer.class, Customer.class);
		// Negating amount > 10 keeps alice, whose amount of exactly 10 fails the positive test.
		notAbove.selectRoot().where(new JpqlPredicateImpl(notAbove, "${}.amount > ${?}", new BigDecimal(10)).not());
		assertThat(notAbove.getResultList()).extracting(Customer::getName).containsExactly("alice");
	}

	@Test
	void joinsOrdersAndExistsSubqueries() {
		CriteriaQueryHelper<PurchaseOrder, PurchaseOrder> helper = new CriteriaQueryHelper<>(dao, PurchaseOrder.class, PurchaseOrder.class);
		helper.getPredicateBuilders().add(SimplePredicateBuilder.createIfArgsOk("owner.name@like_start", "a"));
		// Ordering on owner.name descending puts alice's o1 before abner's o3.
		helper.selectRoot().where(helper.junctPredicates(BooleanOperator.AND)).orderBy(helper.newOrder("owner.name@desc"));
		assertThat(helper.getResultList()).extracting(PurchaseOrder::getName).containsExactly("o1", "o3");
		// The filter and the order both use owner, yet only one join is recorded, and join hands
		// back that existing join.
		assertThat(helper.getJoinedPaths()).containsExactly("owner");
		assertThat(helper.join("owner")).isSameAs(helper.getJoin("owner"));

		CriteriaQueryHelper<PurchaseOrder, PurchaseOrder> exists = new CriteriaQueryHelper<>(dao, PurchaseOrder.class, PurchaseOrder.class);
		ExistsSubqueryHelper<?> items = exists.oneToManyExistsSubquery("items");
		// A subquery with no conditions yet reports itself unavailable.
		assertThat(items.isAvailable()).isFalse();
		items.getPredicateBuilders().add(SimplePredicateBuilder.createIfArgsOk("quantity@gte", "3"));
		exists.getPredicateBuilders().putIfAbsent(items);
		// Clearing the builders also drops the registered subquery, so it has to be put back
		// before the where clause is built.
		exists.getPredicateBuilders().clear();
		assertThat(exists.getPredicateBuilders().containsSubquery(items)).isFalse();
		exists.getPredicateBuilders().putIfAbsent(items);
		exists.selectRoot().where(exists.junctPredicates(BooleanOperator.AND));
		// Only o3 has an item with quantity of at least 3.
		assertThat(exists.getResultList()).extracting(PurchaseOrder::getName).containsExactly("o3");
	}

	@Test
	void copiedSubqueriesKeepTheirConditionsAndNegation() {
		CriteriaQueryHelper<PurchaseOrder, PurchaseOrder> first = new CriteriaQueryHelper<>(dao, PurchaseOrder.class, PurchaseOrder.class);
		SimpleSubqueryHelper<OrderItem, String> bigItems = first.subquery("big", OrderItem.class, String.class);
		bigItems.getPredicateBuilders().add(SimplePredicateBuilder.createIfArgsOk("quantity@gte", "3"));
		bigItems.setSelfPredicateBuilder(h -> {
			// The self predicate makes the subquery read root id IN (order ids of items with
			// quantity ≥ 3), and NOT IN when the helper is negated.
			Predicate in = h.getBuilder().in(h.getParentQueryHelper().getRoot().get("id")).value(h.select(h.getPath("order.id", String.class)).getSubquery());
			return h.isNegation() ? in.not() : in;
		});
		bigItems.setNegation(true);
		first.getPredicateBuilders().putIfAbsent(bigItems);
		first.getPredicateBuilders().putIfAbsent(first.existsSubquery("anyCustomer", Customer.class));
		CriteriaQueryHelper<PurchaseOrder, PurchaseOrder> copy = new CriteriaQueryHelper<>(dao, PurchaseOrder.class, PurchaseOrder.class);
		// Only the copy is queried. Getting back o1 and o2, the orders without such an item, shows
		// the copy kept both the subquery's condition and its negation.
		first.getPredicateBuilders().shallowCopyTo(copy, copy.getPredicateBuilders());
		assertThat(namesByName(copy, PurchaseOrder::getName)).containsExactly("o1", "o2");
	}

	private List<String> ordersBeside(ExistsSubqueryHelper<?>[] subquery, PredicateBuilder... others) {
		CriteriaQueryHelper<PurchaseOrder, PurchaseOrder> helper = new CriteriaQueryHelper<>(dao, PurchaseOrder.class, PurchaseOrder.class);
		// The array works as an out parameter so the caller can inspect the subquery after the
		// query has run.
		subquery[0] = helper.oneToManyExistsSubquery("items");
		// An empty value gives no condition, so the items subquery stays without conditions.
		subquery[0].getPredicateBuilders().addOne(SimplePredicateBuilder.createIfArgsOk("name@eq", ""));
		helper.getPredicateBuilders().putIfAbsent(subquery[0]);
		helper.getPredicateBuilders().addSome(others);
		return namesByName(helper, PurchaseOrder::getName);
	}

	@Test
	void emptyOneToManyConditionAddsNoCondition() {
		ExistsSubqueryHelper<?>[] items = new ExistsSubqueryHelper<?>[1];
		// With the conditionless subquery every order comes back, and the subquery is still
		// unavailable afterwards.
		assertThat(ordersBeside(items)).containsExactly("o1", "o2", "o3");
		assertThat(items[0].isAvailable()).isFalse();
		assertThat(ordersBeside(items, SimplePredicateBuilder.createIfArgsOk("owner.name@like_start", "a"))).containsExactly("o1", "o3");
	}

	@Test
	void calendarOperandIsLeftAsItWas() {
		Calendar bound = Calendar.getInstance();
		// 09:59:59 on the day alice was created at 10:00 excludes her and keeps bob.
		bound.setTime(ZDateUtils.parseString("2014-12-15 09:59:59"));
		long before = bound.getTimeInMillis();
		SimplePredicateBuilder lte = new SimplePredicateBuilder("created", Op.LTE, bound);
		assertThat(names(lte)).containsExactly("bob");
		// Running the same builder twice and then comparing the milliseconds shows the query
		// leaves the Calendar operand unchanged.
		assertThat(names(lte)).containsExactly("bob");
		assertThat(bound.getTimeInMillis()).isEqualTo(before);
	}

	@Test
	@SuppressWarnings("unchecked")
	void countSumAndPaging() {
		CriteriaQueryHelper<Customer, Long> count = new CriteriaQueryHelper<>(dao, Customer.class, Long.class);
		count.getPredicateBuilders().add(SimplePredicateBuilder.createIfArgsOk("amount@gt", 10));
		// amount > 10 matches bob (20) and abner (30).
		count.select((Selection<? extends Long>) count.countRoot()).where(count.junctPredicates(BooleanOperator.AND));
		assertThat(count.getSingleResult()).isEqualTo(2L);

		CriteriaQueryHelper<Customer, BigDecimal> sum = new CriteriaQueryHelper<>(dao, Customer.class, BigDecimal.class);
		sum.select((Selection<? extends BigDecimal>) sum.sumField("amount", BigDecimal.class));
		// No where clause is set, so the sum covers all customers: 10 + 20 + 30 = 60.
		assertThat(sum.getSingleResult()).isEqualByComparingTo("60");

		// Page index 1 of size 2 is the second page, holding the third customer by amount, abner;
		// PageRequest page 0 holds alice and bob.
		assertThat(byAmount().paging(new PageIndexBasedPagination(1, 2)).getResultList()).extracting(Customer::getName).containsExactly("abner");
		assertThat(byAmount().paging(PageRequest.of(0, 2)).getResultList()).extracting(Customer::getName).containsExactly("alice", "bob");
	}

	private CriteriaQueryHelper<Customer, Customer> byAmount() {
		// Each call builds its own query, so each paging assertion starts from an unpaged helper.
		CriteriaQueryHelper<Customer, Customer> page = new CriteriaQueryHelper<>(dao, Customer.class, Customer.class);
		return page.selectRoot().orderBy(page.newOrder("amount@asc"));
	}
}
