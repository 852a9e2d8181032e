/*
 * Central-cache proxy for 15-character codes whose trailing zero groups mark their level in a
 * hierarchy. Constructing it loads the table into the central cache at once if that is needed.
 * createItemTables wraps each row in its own HierarchySingleItemTable and adds one root table with
 * an empty code first. It links each row to the parent found by getParentCode, so any code can
 * later be fetched on its own.
 */
package bralabex.data.codetext.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.trie.PatriciaTrie;

import bralabex.core.util.ZStringUtils;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;
import bralabex.data.codetext.CodeTextTableException;
import bralabex.data.codetext.CodeTextUtils;

/**
 * 行政区划（基于从redis配置使用的CodeTextTableDefinition）实体代理，默认实现。
 */
public class Ad15ItemCentralCacheTableProxy extends AbstractCentralCacheTableProxy {
	
	public static final String ZEROS_13 = "0000000000000";
	public static final String ZEROS_11 = "00000000000";
	public static final String ZEROS_9 = "000000000";
	public static final String ZEROS_6 = "000000";
	public static final String ZEROS_3 = "000";
	
	public Ad15ItemCentralCacheTableProxy(CodeTextTableDefinition definition) {
		super(definition);
		putStorageTablesToCentralCacheIfNeed();
	}
	
	//---------------------------- 重写父类 ----------------------
	
	@Override
	protected CodeTextTable[] createItemTables(CodeText[] items) {
		String tableName = definition.getName();
		
		StringBuilder sb = ZStringUtils.sb(15);
		// Holds only rows seen since the last top-level code and is cleared at each one, so a
		// parent must come earlier in the input within the same top-level group, or the lookup
		// below throws.
		Map<String, HierarchySingleItemTable> itemsInProvince = new PatriciaTrie<>();

		HierarchySingleItemTable nationTable = new HierarchySingleItemTable(new CodeText("", ""), CodeTextUtils.getCentralCacheKey(tableName, ""));
		// Capacity items.length + 1 leaves room for the root table added first.
		List<CodeTextTable> itemTables = new ArrayList<CodeTextTable>(items.length + 1);
		itemTables.add(nationTable);
		
		//
		// 行政区划按照代码进行层级化，表必须是按照code排序的
		//
		for(CodeText item : items) {
			String code = item.getCode();
			
			HierarchySingleItemTable itemTable = new HierarchySingleItemTable(item, CodeTextUtils.getCentralCacheKey(tableName, code));
			itemTables.add(itemTable);
			
			String parentCode = getParentCode(sb, code);
			
			if(parentCode.isEmpty()) {
				itemsInProvince.clear();
				new CodeText(item).setParent(nationTable.getItem());
			}
			
			itemsInProvince.put(code, itemTable);
			
			if(!parentCode.isEmpty()) {
				HierarchySingleItemTable parentTable = itemsInProvince.get(parentCode);
				if(parentTable == null) {
					throw new CodeTextTableException("can not find [" + code + "]'s parent[" + parentCode + "]");
				}
				
				new CodeText(item).setParent(parentTable.getItem());
			}
		}
		
		return itemTables.toArray(new CodeTextTable[itemTables.size()]);
	}
	
	
	//---------------------------- 以下为特别的方法 --------------------------------------
	
	@Override
	public boolean isCodeBasedHierarchy() { return true; } // override 
	
	//---------------------------- Utility methods --------------------------------------
	
	public static String getParentCode(StringBuilder sb, String code) {
		// Reuses the caller's builder when one is given and matches the longest zero suffix first.
		// Example: 110101000000000 ends in nine zeros, so its parent is 1101 plus eleven zeros.
		// That parent yields 11 plus thirteen zeros, and that one yields the empty string. A code
		// too short for the prefix kept at its level makes substring throw.
		if(sb == null) {
			sb = ZStringUtils.sb(15);
		} else {
			sb.setLength(0);
		}
		
		if(code.endsWith(ZEROS_13)) {
			// Nation
			
			return "";
		}
		else if(code.endsWith(ZEROS_11)) {
			// 2Zeros_13
			
			return sb.append(code.substring(0, 2)).append(ZEROS_13).toString();
		}
		else if(code.endsWith(ZEROS_9)) {
			// 4Zeros_11
			
			return sb.append(code.substring(0, 4)).append(ZEROS_11).toString();
		}
		else if(code.endsWith(ZEROS_6)) {
			// 6Zeros_9
			
			return sb.append(code.substring(0, 6)).append(ZEROS_9).toString();
		}
		else if(code.endsWith(ZEROS_3)) {
			// 9Zeros_6
			
			return sb.append(code.substring(0, 9)).append(ZEROS_6).toString();
		}
		else {
			// 12Zeros_3
			
			return sb.append(code.substring(0, 12)).append(ZEROS_3).toString();
		}
	}
	
}
