/*
 * Runs named template queries from TemplateQueriesHolder against three customers, a, b and c, with
 * amounts 1, 2 and 3; the nested Queries configuration registers the holder as a bean. An executor
 * is fetched by name and given parameters and template bindings. It can optionally be told how to
 * shape each row, and then runs with getList, getFirstResultRow, getLong, getDecimal or update.
 * TemplateSqlQuery is also used directly, with a template file and paging.
 */
package bralabex.data.query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

import bralabex.data.jpa.CommonDao;
import bralabex.data.service.CommonService;
import bralabex.data.service.ServiceReturningAction;
import bralabex.data.util.TemplateSqlQuery;
import testapp.TestApplication;
import testapp.domain.Customer;

/** Template queries. */
@SpringBootTest(classes = { TestApplication.class, TemplateQueryTest.Queries.class })
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TemplateQueryTest {
	static class Queries {
		@Bean
		TemplateQueriesHolder templateQueriesHolder() {
			return new TemplateQueriesHolder();
		}
	}

	@Autowired
	TemplateQueriesHolder holder;
	@Autowired
	CommonService service;
	@Autowired
	CommonDao dao;

	@BeforeAll
	void storeCustomers() {
		Customer a = new Customer("a");
		a.setAmount(new BigDecimal(1));
		Customer b = new Customer("b");
		b.setAmount(new BigDecimal(2));
		Customer c = new Customer("c");
		c.setAmount(new BigDecimal(3));
		service.persist(Arrays.asList(a, b, c));
	}

	@Test
	@SuppressWarnings("rawtypes")
	void executorRunsTheTemplateStatements() {
		List<Object[]> rows = holder.executor("customersByAmount").parameter("min", 2).getList();
		assertThat(rows).extracting(r -> r[0]).containsExactly("b", "c");
		// min 1 with the template binding upTo 2 narrows the rows to a and b.
		List<Map> maps = holder.executor("customersByAmount").parameters(Collections.singletonMap("min", 1))
				.templateBinding("upTo", 2).resultRowToMap().getList();
		// Map keys are looked up as "NAME" here and as "name" below, so the row maps ignore key
		// case.
		assertThat(maps).extracting(m -> m.get("NAME")).containsExactly("a", "b");
		Map first = holder.executor("customersByAmount").parameter("min", 3).resultRowToMap().getFirstResultRow();
		assertThat(first.get("name")).isEqualTo("c");

		Customer probe = new Customer();
		probe.setAmount(new BigDecimal(2));
		// Parameters can be read from a bean's properties; the probe's amount 2 picks b and c.
		List<Customer> beans = holder.executor("customersAsBeans").parameters(probe).resultRowToEntity(Customer.class).getList();
		assertThat(beans).extracting(Customer::getName).containsExactly("b", "c");
		List<Customer> entities = holder.executor("customerEntities").parameter("min", new BigDecimal(3)).getList();
		assertThat(entities).extracting(Customer::getName).containsExactly("c");

		assertThat(holder.executor("countCustomers").parameter("amount", 2).getLong()).isEqualTo(2);
		assertThat(holder.executor("sumAmount").getDecimal()).isEqualByComparingTo("6");
		// The update runs inside service.run and reports one changed row. The rename is visible to
		// the next query, whose first row is a2.
		assertThat(service.run((ServiceReturningAction<Integer>) r -> holder.executor("renameCustomer").parameter("name", "a")
				.parameter("newName", "a2").update())).isEqualTo(1);
		assertThat(holder.executor("customersByAmount").parameter("min", 1).<Object[]>getFirstResultRow()[0]).isEqualTo("a2");
		// An unknown query name fails as soon as the executor is requested.
		assertThatThrownBy(() -> holder.executor("noSuchQuery")).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void numbersRenderPlainInTheStatement() {
		// 1500 is large enough that grouped rendering would put a separator into the statement;
		// getting all three rows back shows the number is written plainly.
		assertThat(holder.executor("customersByAmount").parameter("min", 0).templateBinding("upTo", 1500).getList()).hasSize(3);
	}

	@Test
	void fmTagsAreDetected() {
		TemplateQuery query = new TemplateQuery();
		// Both ${...} interpolation and the square-bracket [#...] directive syntax count as
		// template tags.
		for (String statement : new String[] { "a ${x}", "[#if x]y[/#if]" }) {
			query.setStatement(statement);
			assertThat(query.isFmTagSpecified()).as(statement).isTrue();
		}
		// A lone $, brackets without #, braces without $ and the empty statement do not.
		for (String statement : new String[] { "select $ from t", "a[0]", "$", "", "a {x} $" }) {
			query.setStatement(statement);
			assertThat(query.isFmTagSpecified()).as(statement).isFalse();
		}
	}

	@Test
	@SuppressWarnings("rawtypes")
	void templateFileWithPagingAndMaps() {
		List<Map> rows = new TemplateSqlQuery(dao).setTemplateDirectory("sqltemplates").setTemplateFile("customers.sql")
				.setParameter("min", 1).setParameter("_desc", true).setPaging(1, 1).setRowToMap(true).getList();
		assertThat(rows).hasSize(1);
		assertThat(rows.get(0).get("amount")).isIn(new BigDecimal("2"), new BigDecimal("2.00"));
	}
}
