/*
 * Represents one code-table item as a string-keyed map, so rows with differently named columns can
 * be used alike. Its getters search a fixed list of key spellings for the code, text, id and
 * disabled flag, and remember the first match. Items can be linked into a tree through setParent,
 * which also registers the item in the parent's child list. Equality, ordering and hashing all use
 * the code, or the id when there is no code, and ignore every other map entry.
 */
package bralabex.data.codetext;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bralabex.core.util.ZStringUtils;

/**
 * 类似于下面这样的结构<br>
 * <pre>
 * [
 *   {"code":"1",
 *    "text":"男"},
 *   {"code":"2",
 *    "text":"女"}
 * ]
 * [
 *   {"bm":"10",
 *    "mc":"养老保险"},
 *   {"bm":"20",
 *    "mc":"失业保险"},
 *   {"bm":"30",
 *    "mc":"工伤保险"},
 *   {"bm":"40",
 *    "mc":"生育保险"},
 *   {"bm":"50",
 *    "mc":"基本医疗保险"}
 * ]
 * [
 *   {"id":1,
 *    "name":"省政府"},
 *   {"id":2,
 *    "name":"市政府",
 *    "cid":1},
 *   {"id":3,
 *    "name":"人民政府",
 *    "cid":2},
 *   {"id":4,
 *    "name":"老城区",
 *    "cid":2}
 * ]
 * </pre>
 *
 */
public final class CodeText extends HashMap<String,Object> implements Map<String,Object>,Comparable<CodeText> {

	private static final long serialVersionUID = -8687037988749150982L;
	
	/**
	 * 编号可能使用到的key名，区分大小写<br>
	 * {@code "bm"}、{@code "code"}、{@code "BM"}、{@code "CODE"}
	 */
	private static final String[] POSSIBLE_CODE_KEYS = new String[]{"bm","code","BM","CODE"};
	/**
	 * 显示名称可能使用到的key名，区分大小写<br>
	 * {@code "mc"}、{@code "text"}、{@code "name"}、{@code "MC"}、{@code "TEXT"}、{@code "NAME"}
	 */
	private static final String[] POSSIBLE_TEXT_KEYS = new String[]{"mc","text","name","MC","TEXT","NAME"};
	/**
	 * 编号可能使用到的key名，区分大小写<br>
	 * {@code "id"},{@code "ID"}
	 */
	private static final String[] POSSIBLE_ID_KEYS = new String[]{"id","ID"};
	/**
	 * 是否可用可能使用到的key名，区分大小写<br>
	 * {@code "disabled"},{@code "DISABLED"}
	 */
	private static final String[] POSSIBLE_DISABLED_KEYS = new String[]{"disabled","DISABLED"};
	
	/**
	 * Marker stored in a memo field when a lookup finds nothing, so the search runs only once; the
	 * getters turn it back into null.
	 */
	private static final String NOT_FOUND = "$_not_found";
	
	/**
	 * 父对象对于tree结构是必须的。
	 */
	private CodeText parent;
	/**
	 * 只有tree结构才会用到。
	 */
	private List<CodeText> children;
	
	/**
	 * Memo fields filled lazily by the getters, where null means not looked up yet; being
	 * transient they are not serialised and are filled again on first use after deserialisation.
	 */
	private transient String code;
	private transient String text;
	private transient String id;
	private transient Boolean disabled;
	
	public CodeText() {
		super(4);
	}
	
	/**
	 * Sets both the map entries and the memo fields, so getCode and getText return these values
	 * without searching the keys.
	 */
	public CodeText(String code,String text) {
		this();
		this.code = code;
		this.text = text;
		put("code",code);
		put("text",text);
	}
	
	/**
	 * Copies the entries; code, text, id and disabled are resolved from them on first read.
	 */
	public CodeText(Map<String,Object> content) {
		super(content);
	}
	
	@JsonIgnore
	public String getId() {
		// The result is fixed after the first call, so entries put into the map later do not
		// change it.
		if (id == null) {
			id = getValue(POSSIBLE_ID_KEYS,String.class);
			if (id == null) {
				id = NOT_FOUND;
			}
		}
		return NOT_FOUND.equals(id) ? null : id;
	}
	
	@JsonIgnore
	public String getCode() {
		if (code == null) {
			code = getValue(POSSIBLE_CODE_KEYS,String.class);
			if (code == null) {
				code = NOT_FOUND;
			}
		}
		return NOT_FOUND.equals(code) ? null : code;
	}
	
	@JsonIgnore
	public String getText() {
		if (text == null) {
			text = getValue(POSSIBLE_TEXT_KEYS,String.class);
			if (text == null) {
				text = NOT_FOUND;
			}
		}
		return NOT_FOUND.equals(text) ? null : text;
	}
	
	@JsonIgnore
	public boolean isDisabled() {
		if (disabled == null) {
			// Object.class accepts any non-null value, so the first key present wins whatever its
			// type.
			Object value = getValue(POSSIBLE_DISABLED_KEYS,Object.class);
			if (value != null) {
				// Only the int value 1 counts as disabled: 1 gives true, while 0 or 2 give false;
				// strings and other types throw.
				if (value instanceof Boolean) {
					disabled = Boolean.TRUE.equals(value);
				} else if (value instanceof Number) {
					disabled = ((Number)value).intValue() == 1;
				} else {
					throw new IllegalStateException(new StringBuilder("unsupported [disabled] value: ")
												.append(value.getClass().getName())
												.append(", only Boolean/Number are acceptable").toString());
				}
			}
			// A missing key means the item is enabled.
			if (disabled == null) {
				disabled = Boolean.FALSE;
			}
		}
		return disabled;
	}
	
	@SuppressWarnings("unchecked")
	private <T> T getValue(String[] possibleKeys,Class<T> targetType) {
		Object value = null;
		for (String key : possibleKeys) {
			value = get(key);
			if (value != null && targetType.isInstance(value)) {
				return (T) value;
			}
		}
		return null;	
	}
	
	@JsonIgnore
	public boolean getHasChildren() {
		if (children != null && children.size() > 0) {
			return true;
		}
		return false;
	}
	
	@JsonIgnore
	public List<CodeText> getChildren() {
		return children;
	}
	
	/**
	 * Creates the child list on demand, so leaf items keep children null.
	 */
	private List<CodeText> ensureChildren() {
		if (children == null) {
			children = new ArrayList<CodeText>(4);
		}
		return children;
	}
	
	@JsonIgnore
	public CodeText getParent() {
		return parent;
	}

	public void setParent(CodeText parent) {
		// The parent can be assigned only once; a second call throws even when it passes null.
		if (this.parent != null) {
			throw new IllegalStateException("can not reset parent");
		}
		if (parent != null) {
			this.parent = parent;
			this.parent.ensureChildren().add(this);
		}
	}

	/**
	 * Equality follows compareTo, by code or else by id; other map entries do not count. An item
	 * with neither code nor id equals only itself.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// An item with neither code nor id is equal only to itself, and this guard also keeps
		// compareTo from throwing for it.
		if (obj instanceof CodeText && (getCode() != null || getId() != null)) {
			if (compareTo((CodeText)obj) == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same value compareTo uses, code first and then id, so equal items hash alike;
		// items with neither hash to 0.
		String value = getCode();
		if (value != null) {
			return value.hashCode();
		}
		value = getId();
		if (value != null) {
			return value.hashCode();
		}
		return 0;
	}

	@Override
	public String toString() {
		// Code "10" with text "abc" prints "10:abc", with empty or missing text just "10"; without
		// a code the plain map form is printed.
		String c = getCode();
		String t = getText();
		if (c != null) {
			if (t != null && t.length() > 0) {
				return new StringBuilder(c).append(":").append(t).toString();
			}
			return c;
		}
		return super.toString();
	}

	/**
	 * 严格保证 <b>{@code this.compareTo == 0}</b>必须等价于<b>{@code this.equals == true}</b>。
	 */
	@Override
	public int compareTo(CodeText x) {
		if (x == null) {
			throw new IllegalArgumentException("the comparing object can not be null");
		}
		if (this == x) {
			return 0;
		}
		// Uses this item's code when it has one, else its id, and treats a missing value on the
		// other side as "", so code "10" against an item without a code gives a positive result;
		// when this item has neither, the call throws.
		String value = null;
		value = getCode();
		if (value != null) {
			return value.compareTo(ZStringUtils.emptyIfNull(x.getCode()));
		}
		value = getId();
		if (value != null) {
			return value.compareTo(ZStringUtils.emptyIfNull(x.getId()));
		}
		throw new IllegalArgumentException(new StringBuilder("failed to compare : ").append(x).toString());
	}
	
}
