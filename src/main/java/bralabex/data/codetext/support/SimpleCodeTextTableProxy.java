/*
 * Adapts an already built CodeTextTable to the CodeTextTableProxy interface. Every lookup is
 * forwarded to the wrapped table unchanged. The proxy adds no caching or matching of its own, so
 * results, exceptions and not-found behaviour all come from the wrapped table.
 */
package bralabex.data.codetext.support;

import java.util.List;

import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;
import bralabex.data.codetext.CodeTextTableProxy;

/**
 * {@link CodeTextTable} to {@link CodeTextTableProxy}
 */
public class SimpleCodeTextTableProxy implements CodeTextTableProxy {

	/**
	 * Target of all the delegating calls. Only the one-argument constructor sets it.
	 */
	private CodeTextTable table;

	public SimpleCodeTextTableProxy() {

	}

	public SimpleCodeTextTableProxy(CodeTextTable table) {
		this.table = table;
	}

	/**
	 * Ignores its arguments. The proxy's contents come solely from the wrapped table, and that
	 * table is not re-initialized here.
	 */
	@Override
	public void init(CodeText[] items, CodeTextTableDefinition definition) {
		// DO NOTHING
	}

	@Override
	public String getTableName() {
		return this.table.getTableName();
	}

	@Override
	public boolean isCodeBasedHierarchy() {
		return this.table.isCodeBasedHierarchy();
	}

	@Override
	public boolean isEmpty() {
		return this.table.isEmpty();
	}

	@Override
	public int size() {
		return this.table.size();
	}

	@Override
	public CodeText[] toArray() {
		return this.table.toArray();
	}

	@Override
	public List<CodeText> getChildrenByParentCode(String parentCode) {
		return this.table.getChildrenByParentCode(parentCode);
	}

	@Override
	public CodeText getById(String id, boolean throwOnNotFound) {
		return this.table.getById(id, throwOnNotFound);
	}

	@Override
	public CodeText getByCode(String code) {
		return this.table.getByCode(code);
	}

	@Override
	public CodeText getByCode(String code, boolean throwOnNotFound) {
		return this.table.getByCode(code, throwOnNotFound);
	}

	@Override
	public List<CodeText> getItemsWithCodePrefix(String prefix, int maxItems) {
		return this.table.getItemsWithCodePrefix(prefix, maxItems);
	}

	@Override
	public List<CodeText> getLeaves() {
		return this.table.getLeaves();
	}

	@Override
	public CodeText getByText(String text, boolean throwException) {
		return this.table.getByText(text, throwException);
	}

	@Override
	public List<CodeText> fuzzyQuery(String queryStr) {
		return this.table.fuzzyQuery(queryStr);
	}

}
