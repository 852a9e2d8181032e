/*
 * Holds one code-text table's settings: its name (table name or category), an optional custom SQL
 * query, and the code lengths of each hierarchy level.
 */
package bralabex.data.codetext.support;

import java.io.Serializable;

import bralabex.core.util.ZCollectionUtils;

public class CodeTextTableDefinition implements Serializable{

	private String name;
	private String sql;
	private int[] hierarchyLengths;

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":" + name;
	}
	
	/**
	 * 返回代码表名称或分类
	 */
	public String getName() {
		return name;
	}

	public void setName(String tableName) {
		this.name = tableName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public boolean isCustomQuery() {
		if (sql != null && sql.length() > 0)
			return true;
		return false;
	}

	/**
	 * At least two levels are needed, e.g. {2,4} is hierarchical while {2} counts as flat.
	 */
	public boolean isHierarchy() {
		if (hierarchyLengths != null && hierarchyLengths.length > 1)
			return true;
		return false;
	}

	public int[] getHierarchyLengthsOrDefault() {
		// Never returns null; an unset array becomes an empty one.
		return hierarchyLengths != null ? hierarchyLengths : ZCollectionUtils.EMPTY_INT_ARRAY;
	}

	public void setHierarchyLengths(int[] hierarchyLengths) {
		this.hierarchyLengths = hierarchyLengths;
	}
}
