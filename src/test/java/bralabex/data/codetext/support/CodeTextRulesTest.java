/*
 * Unit tests, run without a Spring context, for how code tables are built and searched. They cover
 * a hierarchy built from fixed code segment lengths, prefix search in a flat sorted table,
 * single-item tables, equality of items without keys, how the single-item key is chosen from the
 * SQL text, reading the disabled flag, when the central-cache listener steps aside, and the parent
 * codes of fifteen-digit division codes.
 */
package bralabex.data.codetext.support;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextTableDefinition;

/** The rules the code tables rest on. */
class CodeTextRulesTest {

	/**
	 * Builds a definition named t with the given SQL and cacheSingleItem flag; every other setting
	 * keeps its default value.
	 */
	private static CodeTextTableDefinition definition(String sql, Boolean cacheSingleItem) {
		CodeTextTableDefinition definition = new CodeTextTableDefinition();
		definition.setName("t");
		definition.setSql(sql);
		definition.setCacheSingleItem(cacheSingleItem);
		return definition;
	}

	@Test
	void hierarchyIsBuiltFromCodeLengthsInSortOrder() {
		CodeTextTableDefinition definition = definition(null, null);
		// Segment lengths 1, 2, 2 put codes of length 1, 3 and 5 on levels one, two and three, so
		// 10101 has the parent 101 and 101 has the parent 1.
		definition.setHierarchyLengths(new int[] { 1, 2, 2 });
		SimpleCodeTextTable table = new SimpleCodeTextTable();
		CodeText[] items = { new CodeText("1", "a"), new CodeText("101", "b"), new CodeText("10101", "c"),
				new CodeText("10102", "d"), new CodeText("102", "e"), new CodeText("2", "f") };
		table.init(items, definition);
		assertThat(table.getRootList()).extracting(CodeText::getCode).containsExactly("1", "2");
		assertThat(table.getChildrenByParentCode("1")).extracting(CodeText::getCode).containsExactly("101", "102");
		assertThat(table.getByCode("10102").getParent().getCode()).isEqualTo("101");
		// getByCode with false returns null for an unknown code instead of throwing.
		assertThat((Object) table.getByCode("103", false)).isNull();
		// With these lengths, prefix 10 gives 101 and 102 but not their children 10101 and 10102.
		assertThat(table.getItemsWithCodePrefix("10", -1)).extracting(CodeText::getCode).containsExactly("101", "102");
		assertThat(table.getItemsWithCodePrefix("1010", 1)).extracting(CodeText::getCode).containsExactly("10101");
		assertThat(table.getItemsWithCodePrefix("101010", -1)).isEmpty();
		// Items with no children, in code order: 10101 and 10102 under 101, then 102 and 2.
		assertThat(table.getLeaves()).extracting(CodeText::getCode).containsExactly("10101", "10102", "102", "2");
		// A table may be initialised only once; a second init throws.
		assertThatThrownBy(() -> table.init(items, definition)).isInstanceOf(IllegalStateException.class);

		CodeTextTableDefinition oneLevel = definition(null, null);
		oneLevel.setHierarchyLengths(new int[] { 2 });
		// The codes here are 1, 3 and 5 characters long, none of them fits a single level of
		// length 2, and init rejects them.
		assertThatThrownBy(() -> new SimpleCodeTextTable().init(items, oneLevel)).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void flatTableSearchesPrefixesInSortedCodes() {
		SimpleCodeTextTable table = new SimpleCodeTextTable();
		table.init(new CodeText[] { new CodeText("a1", "x"), new CodeText("b1", "y"), new CodeText("b2", "z"), new CodeText("c", "w") },
				definition(null, null));
		// A flat table keeps its codes sorted, so all codes starting with b sit together, and a
		// cap of 1 keeps only the first, b1.
		assertThat(table.getItemsWithCodePrefix("b", -1)).extracting(CodeText::getCode).containsExactly("b1", "b2");
		assertThat(table.getItemsWithCodePrefix("b", 1)).extracting(CodeText::getCode).containsExactly("b1");
		assertThat(table.getItemsWithCodePrefix("d", -1)).isEmpty();
		// A flat table has no parents, so asking it for children throws instead of returning an
		// empty list.
		assertThatThrownBy(() -> table.getChildrenByParentCode("a1")).isInstanceOf(bralabex.data.codetext.CodeTextItemNotFoundException.class);
	}

	@Test
	void singleItemTableMatchesCodePrefixesAndMissingCodes() {
		CodeText item = new CodeText("0102", "a");
		// A single-item table answers a matching prefix query, and a null parent, with its one
		// item. An item that has only an id has no code to place under parent 01, so that list is
		// empty.
		assertThat(new SingleItemTable(item, "t").getItemsWithCodePrefix("01", -1)).containsExactly(item);
		assertThat(new SingleItemTable(item, "t").getChildrenByParentCode(null)).containsExactly(item);
		CodeText noCode = new CodeText(Collections.singletonMap("id", "r1"));
		assertThat(new SingleItemTable(noCode, "t").getChildrenByParentCode("01")).isEmpty();
	}

	@Test
	void itemsWithoutCodeOrIdEqualOnlyThemselves() {
		// An item with neither code nor id equals only itself, even when another item has the same
		// text.
		CodeText a = new CodeText(Collections.singletonMap("text", "a"));
		assertThat((Object) a).isEqualTo(a).isNotEqualTo(new CodeText(Collections.singletonMap("text", "a")));
	}

	@Test
	void singleItemKeyIsIdOnlyWhenTheSqlSelectsAStandaloneId() {
		// The key is id only when the select list has id as a column of its own, which hid is not.
		// It falls back to code when there is no SQL or no such column, and a key set explicitly
		// always wins.
		assertThat(definition("select id, text from t", null).ensureSingleItemKey()).isEqualTo("id");
		assertThat(definition("select hid, code, text from t", null).ensureSingleItemKey()).isEqualTo("code");
		assertThat(definition("select code, text, idx from t", null).ensureSingleItemKey()).isEqualTo("code");
		assertThat(definition("select text, hid, id", null).ensureSingleItemKey()).isEqualTo("id");
		assertThat(definition(null, null).ensureSingleItemKey()).isEqualTo("code");
		CodeTextTableDefinition explicit = definition("select id from t", null);
		explicit.setSingleItemKey("code");
		assertThat(explicit.ensureSingleItemKey()).isEqualTo("code");
	}

	@Test
	void disabledIsReadFromBooleansAndNumbers() {
		// The disabled key is read case-insensitively: true or the number 1 mean disabled, 2 and a
		// missing key do not, and a string value throws.
		assertThat(new CodeText(Collections.singletonMap("disabled", true)).isDisabled()).isTrue();
		assertThat(new CodeText(Collections.singletonMap("DISABLED", 1)).isDisabled()).isTrue();
		assertThat(new CodeText(Collections.singletonMap("disabled", 2L)).isDisabled()).isFalse();
		assertThat(new CodeText("1", "a").isDisabled()).isFalse();
		assertThatThrownBy(() -> new CodeText(Collections.singletonMap("disabled", "yes")).isDisabled())
				.isInstanceOf(IllegalStateException.class);
	}

	@Test
	void centralCacheListenerLeavesPlainTablesToTheDefault() {
		CentralCacheTableFetcherListener listener = new CentralCacheTableFetcherListener();
		// instantiate returns null, leaving the table to the default, both for a definition
		// without SQL and for one whose cacheSingleItem is false.
		assertThat(listener.instantiate(definition(null, null))).isNull();
		assertThat(listener.instantiate(definition("select id, text from t", false))).isNull();
	}

	@Test
	void divisionParentCodesFollowTheTrailingZeros() {
		// The parent replaces the last non-zero group with zeros, e.g. 110101001000000 becomes
		// 110101000000000. A code with only its first two digits set has the empty parent, and the
		// builder argument, null or holding x, does not change the result.
		assertThat(Ad15ItemCentralCacheTableProxy.getParentCode(null, "110000000000000")).isEmpty();
		assertThat(Ad15ItemCentralCacheTableProxy.getParentCode(null, "110100000000000")).isEqualTo("110000000000000");
		assertThat(Ad15ItemCentralCacheTableProxy.getParentCode(null, "110101001000000")).isEqualTo("110101000000000");
		assertThat(Ad15ItemCentralCacheTableProxy.getParentCode(new StringBuilder("x"), "110101001001001")).isEqualTo("110101001001000");
	}
}
