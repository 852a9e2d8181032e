/*
 * Creates the code table data once for the whole class and reads it back through CodeTextUtils.
 * The data comes both from an all-in-one table keyed by category and from a custom SQL table
 * shaped as a code-based hierarchy. The test also checks that a table, once loaded, is served from
 * the local cache and not read from the database again.
 */
package bralabex.data.codetext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import bralabex.data.service.CommonService;
import testapp.CodeTextData;
import testapp.TestApplication;
import testapp.domain.Customer;

/** Code tables in the local cache. */
@SpringBootTest(classes = TestApplication.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CodeTextTest {
	@Autowired
	CommonService service;

	@BeforeAll
	void createTables() {
		CodeTextData.create(service);
	}

	@Test
	void allInOneCategoriesGiveTables() {
		assertThat(CodeTextUtils.getTextByCode("sex", "1")).isEqualTo("男");
		// Codes given as a comma-separated list come back as texts joined in the same order.
		assertThat(CodeTextUtils.getTextsByCodes("sex", "1,2")).isEqualTo("男,女");
		assertThat(CodeTextUtils.getByText("sex", "女", true).getCode()).isEqualTo("2");
		// Customer's sexCode property resolves to the same table as the sex category, since code 2
		// gives the same text as a direct lookup.
		assertThat(CodeTextUtils.getTextByCode(Customer.class, "sexCode", "2")).isEqualTo("女");
		// An unknown code in a known category throws, and so does an unknown category, whose name
		// appears in the message.
		assertThatThrownBy(() -> CodeTextUtils.getTextByCode("sex", "9")).isInstanceOf(CodeTextItemNotFoundException.class);
		assertThatThrownBy(() -> CodeTextUtils.getTextByCode("nosuchcategory", "1")).hasMessageContaining("nosuchcategory");

		// the table is cached: a change in the database is not seen
		assertThat(CodeTextUtils.getTextByCode("color", "r")).isEqualTo("red");
		service.updateBySQL("update bm_allInOne set text = 'rouge' where category = 'color'");
		assertThat(CodeTextUtils.getTextByCode("color", "r")).isEqualTo("red");
	}

	@Test
	void customSqlHierarchyIsFoundByThePackageScan() {
		CodeTextTable region = CodeTextUtils.getFetcher().get("region");
		assertThat(region.isCodeBasedHierarchy()).isTrue();
		// An empty parent code means the root level, whose items are 11 and 12 in code order.
		assertThat(region.getChildrenByParentCode("")).extracting(CodeText::getCode).containsExactly("11", "12");
		assertThat(region.getChildrenByParentCode("1101")).extracting(CodeText::getCode).containsExactly("110101", "110102");
		// The second argument caps how many items come back, and -1 means no cap: prefix 1101 with
		// a cap of 2 gives 1101 and 110101 and drops 110102.
		assertThat(region.getItemsWithCodePrefix("1101", -1)).extracting(CodeText::getCode).containsExactly("1101", "110101", "110102");
		// A prefix need not be a whole code: 11010 matches both six-digit codes but not 1101
		// itself.
		assertThat(region.getItemsWithCodePrefix("11010", -1)).extracting(CodeText::getCode).containsExactly("110101", "110102");
		assertThat(region.getItemsWithCodePrefix("1101", 2)).extracting(CodeText::getCode).containsExactly("1101", "110101");
		// Leaves are the items without children, listed in code order across branches.
		assertThat(region.getLeaves()).extracting(CodeText::getCode).containsExactly("110101", "110102", "120101");
		assertThat(region.fuzzyQuery("城")).extracting(CodeText::getCode).containsExactly("110101", "110102");
		// The fuzzy query also matches on code, as the result 12 and 1201 shows.
		assertThat(region.fuzzyQuery("12")).extracting(CodeText::getCode).containsExactly("12", "1201");
		// getById looks up by the id column, r1201, which differs from the item's code.
		assertThat(region.getById("r1201", true).getText()).isEqualTo("天津市辖区");
		assertThat(region.getByCode("110102").getParent().getCode()).isEqualTo("1101");
		assertThatThrownBy(() -> region.getByCode("1199")).isInstanceOf(CodeTextItemNotFoundException.class);
	}
}
