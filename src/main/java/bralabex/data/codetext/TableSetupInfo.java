/*
 * Holds the settings for loading one code/text table: the table name, an optional custom query, a
 * big-table flag, per-level code lengths and index targets. getSqlOrDefault turns these into the
 * query to run, and the hierarchy methods tell flat tables from tree-shaped ones.
 */
package bralabex.data.codetext;

import java.io.Serializable;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;

public class TableSetupInfo implements Serializable {
	private String tableName;
	private String sql;
	private boolean bigTable; // 是不是大表

	private int[] hierarchyLengths; // 如果是层次结构(非null且length大于1)，指定每个Level的code编码长度. e.g. new int[]{3,1,1,1}

	private int indexTargets = 0; // 需要加载的索引数据

	public TableSetupInfo() {
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSql() {
		return sql;
	}

	/**
	 * This only reports whether a custom query is set. When it is false, getSqlOrDefault still
	 * builds a query as long as tableName is non-empty.
	 */
	public boolean hasSql() {
		return ZStringUtils.notEmpty(sql);
	}

	public String getSqlOrDefault() {
		// A custom sql wins; every "?table" in it becomes tableName, when one is set. The empty-name
		// check below applies only to the default query.
		if (ZStringUtils.notEmpty(sql)) { return tableName == null ? sql : sql.replace("?table", tableName); }
		if (ZStringUtils.isEmpty(tableName)) { throw new IllegalArgumentException("[tableName] is not specified yet"); }
		return getDefaultSelectSql(tableName);
	}

	public static String getDefaultSelectSql(String tableName) {
		// Example: tableName "T_DEPT" gives "select code CODE, text TEXT from T_DEPT order by
		// code", so the column aliases are fixed and rows come back sorted by code.
		return String.format("select code %s, text %s from %s order by code", "CODE", "TEXT", tableName);
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public boolean isBigTable() {
		return bigTable;
	}

	public void setBigTable(boolean bigTable) {
		this.bigTable = bigTable;
	}

	/** 是否为一个树形结构. */
	public boolean isHierarchy() {
		// An empty or one-element array such as {3} counts as flat; {3,1,1,1} counts as a
		// four-level tree.
		if (hierarchyLengths == null || hierarchyLengths.length <= 1) { return false; }
		return true;
	}

	/** 获取树形结构的编码长度配置. */
	public int[] getHierarchyLengthsOrDefault() {
		// Never returns null, so callers can iterate without a check. A one-element array is still
		// returned here even though isHierarchy reports false for it.
		return (hierarchyLengths != null) ? hierarchyLengths : ZCollectionUtils.EMPTY_INT_ARRAY;
	}

	public void setHierarchyLengths(int[] hierarchyLengths) {
		this.hierarchyLengths = hierarchyLengths;
	}

	public int getIndexTargets() {
		return indexTargets;
	}

	public void setIndexTargets(int indexTargets) {
		this.indexTargets = indexTargets;
	}

}
