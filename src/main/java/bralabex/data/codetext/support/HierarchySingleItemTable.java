/*
 * A single-item table that reports itself as a code-based hierarchy. Its leaves are the wrapped
 * item's direct children, not the item itself.
 */
package bralabex.data.codetext.support;

import java.util.List;

import bralabex.data.codetext.CodeText;

public class HierarchySingleItemTable extends SingleItemTable {

	private static final long serialVersionUID = -3203938331128945972L;
	
	public HierarchySingleItemTable() {
		super();
	}
	
	public HierarchySingleItemTable(CodeText item, String tableName) {
		super(item, tableName);
	}
	
	@Override
	public boolean isCodeBasedHierarchy() {
		return true;
	}
	
	/**
	 * 返回当前节点(也就是SingleItemTable所描述的节点)的子节点
	 */
	@Override
	public List<CodeText> getLeaves() {
		return item.getChildren();
	}
	
}
