/*
 * Holds the settings for one code table: its name, an optional class, an optional custom SQL query
 * with single-item caching options, and the code lengths of hierarchy levels. Setters check or
 * decode their input. Whether the query is custom, which key a single item uses and whether the
 * table is hierarchical are all worked out from the stored fields.
 */
package bralabex.data.codetext;

import java.io.Serializable;

import org.springframework.util.Assert;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;

public class CodeTextTableDefinition implements Serializable {

	private static final long serialVersionUID = 5292494003431573925L;
	
	private String name;
	/**
	 * 如果指定了，优先级比name高。
	 */
	private Class<?> tableClass;
	/**
	 * 如果指定了，则appCache中保存的是自定义sql查询出的单一对象。
	 */
	private String sql;
	/**
	 * 如果指定了{@link #sql},则此属性非0、false、null有效。
	 * 
	 * 如 :  "select top 1 id, code, text from bm_allInOne where category = ?1" 
	 * 注意，这里返回的类型是CodeText中定义好的可以直接识别的，并不是appCache中返回的可以自定义的所有字段。
	 */
	private Boolean cacheSingleItem;
	/**
	 * 如 {@code id},{@code code} 等 
	 */
	private String singleItemKey;
	
	/**
	 * 层级代码表长度数组。
	 */
	private int[] hierarchyLengths;
	
	@Override
	public String toString() {
		return name != null ? name : super.toString();
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		// Spring's Assert rejects null, empty and blank names with IllegalArgumentException.
		Assert.hasText(name,"[name] is required");
		this.name = name;
	}

	public Class<?> getTableClass() {
		return tableClass;
	}

	public void setTableClass(Class<?> tableClass) {
		this.tableClass = tableClass;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		// SQL given with the "#base64#" prefix is stored decoded, so getSql and isCustomQuery see
		// the decoded text.
		final String base64 = "#base64#";
		if (sql != null && sql.startsWith(base64)) {
			sql = ZStringUtils.decodeBase64(sql.substring(base64.length()));
		}
		this.sql = sql;
	}
	
	/**
	 * 当使用了自定义的{@link #sql}时返回true，通常的意义是不缓存实体对象而是缓存某个简单的/标量的值。
	 */
	public boolean isCustomQuery() {
		if (sql != null && sql.length() > 0) {
			return true;
		}
		return false;
	}
	
	public Boolean getCacheSingleItem() {
		return cacheSingleItem;
	}

	public void setCacheSingleItem(Boolean cacheSingleItem) {
		this.cacheSingleItem = cacheSingleItem;
	}

	public String getSingleItemKey() {
		return singleItemKey;
	}

	public void setSingleItemKey(String singleItemKey) {
		this.singleItemKey = singleItemKey;
	}

	/**
	 * An explicit key is kept as it is; otherwise the SQL is searched for "id" as a whole word and
	 * the answer is written back, falling back to "code" when there is no custom SQL or no such
	 * word.
	 */
	public String ensureSingleItemKey() {
		if (singleItemKey == null) {
			if (isCustomQuery()) {
				String sqlLC = sql.toLowerCase();
				boolean found = false;
				//这里不需要使用indexOfIgnoreCase方法，因为sqlLC已经是全部小写了
				int fromIndex = 0;
				int lastIndex = sqlLC.length() - 1;
				// A match must start after index 0 and have no identifier character on either
				// side: in "select top 1 id, code" the "id" sits between a space and a comma and
				// is taken, while in "select userid from t" it follows 'r', is skipped, and the
				// key becomes "code".
				for (int idx = sqlLC.indexOf("id",fromIndex);idx > 0 && idx < lastIndex;idx = sqlLC.indexOf("id",fromIndex)) {
					char before = sqlLC.charAt(idx - 1);
					//id位于末尾时视为其后是分隔符
					char after = idx + 2 < sqlLC.length() ? sqlLC.charAt(idx + 2) : ' ';
					if (Character.isJavaIdentifierPart(before) || Character.isJavaIdentifierPart(after)) {
						//部分解析，可能有从 afterId 里面截取出id的
						fromIndex = idx + 3;//后移
					} else {
						found = true;
						break;
					}
				}
				if (found) {
					singleItemKey = "id";
				}
			}
			if (singleItemKey == null) {
				singleItemKey = "code";
			}
		}
		return singleItemKey;
	}

	public boolean isHierarchy() {
		// Needs at least two levels: {2,4,6} is hierarchical, {2} is not.
		if (hierarchyLengths != null && hierarchyLengths.length > 1) {
			return true;
		}
		return false;
	}

	public int[] getHierarchyLengthsOrDefault() {
		// Never returns null, so callers can iterate without a check.
		return hierarchyLengths != null ? hierarchyLengths : ZCollectionUtils.EMPTY_INT_ARRAY;
	}

	public void setHierarchyLengths(int[] hierarchyLengths) {
		this.hierarchyLengths = hierarchyLengths;
	}
	
}
