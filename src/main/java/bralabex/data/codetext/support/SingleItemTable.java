package bralabex.data.codetext.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import bralabex.core.util.ZStringUtils;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextItemNotFoundException;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;

/**
 * A {@link CodeTextTable} implementation that wrap a single {@link CodeText}
 * item
 * <p>
 * Using Case: in {@link SingleItemCentralCacheTableProxy}, each
 * {@link SingleItemTable} represent one CodeText item.
 * 
 */
public class SingleItemTable implements CodeTextTable {
	private static final long serialVersionUID = 2083533567474500040L;
	/**
	 * Holds whatever name the constructor receives. SingleItemCentralCacheTableProxy passes a
	 * central cache key here.
	 */
	protected String tableName;
	protected CodeText item;

	/**
	 * Leaves item and tableName null until setItem is called. tableName has no setter.
	 */
	public SingleItemTable() {
	}

	public SingleItemTable(CodeText item, String tableName) {
		this.item = item;
		this.tableName = tableName;
	}

	@Override
	public String toString() {
		return ZStringUtils.sb().append(this.tableName).append('[').append(this.item).append(']').toString();
	}

	@Override
	public void init(CodeText[] items, CodeTextTableDefinition definition) {
		// Always throws. Build instances with the two-argument constructor instead.
		throw new UnsupportedOperationException("use constructor(CodeText, CodeTextTableDefinition) instead");
	}

	public CodeText getItem() {
		return item;
	}

	public void setItem(CodeText item) {
		this.item = item;
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}

	@Override
	public boolean isCodeBasedHierarchy() {
		return false;
	}

	/**
	 * Reports one item even if item was never set.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public CodeText[] toArray() {
		return new CodeText[] { item };
	}

	@Override
	public List<CodeText> getChildrenByParentCode(String parentCode) {
		// A null code counts as empty. The item's children are returned when both codes are empty
		// or the codes are equal. Otherwise a code that starts with parentCode returns the item
		// itself, e.g. parent "01" and code "0102" give [item].
		String code = ZStringUtils.emptyIfNull(item.getCode());
		parentCode = ZStringUtils.emptyIfNull(parentCode);
		if (code.equals(parentCode)) {
			return item.getChildren();
		}
		if (code.startsWith(parentCode)) {
			return Arrays.asList(item);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public CodeText getById(String id, boolean thowOnNotFound) {
		// A mismatch throws IllegalArgumentException here, while getByText throws
		// CodeTextItemNotFoundException.
		if (id == null || !id.equals(item.getId())) {
			if (thowOnNotFound) {
				throw new IllegalArgumentException("no item with id: " + id);
			}

			return null;
		}
		return item;
	}

	@Override
	public CodeText getByCode(String code) {
		// This single-argument form always throws when the code does not match.
		return getByCode(code, true);
	}

	@Override
	public CodeText getByCode(String code, boolean thowOnNotFound) {
		if (code == null || !code.equals(item.getCode())) {
			if (thowOnNotFound) {
				throw new IllegalArgumentException("no item with code: " + code);
			}

			return null;
		}
		return item;
	}

	@Override
	public List<CodeText> getItemsWithCodePrefix(String prefix, int maxItems) {
		// The exact code gives getLeaves(), and a shorter prefix, e.g. "01" for code "0102", gives
		// [item]. An empty prefix gives an empty list, and maxItems is not used.
		if (ZStringUtils.notEmpty(prefix) && ZStringUtils.emptyIfNull(item.getCode()).startsWith(prefix)) {
			return item.getCode().equals(prefix) ? getLeaves() : Arrays.asList(item);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public List<CodeText> getLeaves() {
		return Arrays.asList(item);
	}

	@Override
	public CodeText getByText(String text, boolean thowException) {
		if (text == null || !text.equals(item.getText())) {
			if (thowException) {
				throw new CodeTextItemNotFoundException("no item with text: " + text);
			}
			return null;
		}
		return item;
	}

	@Override
	public List<CodeText> fuzzyQuery(String queryStr) {
		// Fuzzy queries never match in a single-item table.
		return Collections.emptyList();
	}

}
