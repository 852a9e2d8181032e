/*
 * Holds one code-text table, built once by init from an array sorted by code. When the definition
 * gives two or more level lengths, init links parents by comparing code lengths during a single
 * scan, and rootList keeps only top-level items; otherwise rootList is the flat array.
 * Custom-query tables also get a Patricia trie keyed by code, plus one keyed by id when the first
 * ten items all carry ids. Lookups by code, prefix, text and keyword use a trie where one applies;
 * otherwise they walk rootList, level by level, with startsWith, binary search or a linear scan.
 */
package bralabex.data.codetext.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.springframework.util.Assert;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextItemNotFoundException;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextTableDefinition;
import bralabex.data.codetext.CodeTextUtils;

public final class SimpleCodeTextTable implements CodeTextTable {

	private static final long serialVersionUID = -240351132935519720L;

	/**
	 * Stays null until init runs, so it also serves as the already-initialized flag.
	 */
	private CodeTextTableDefinition definition;

	/**
	 * Counts every item of the flat array, not only roots.
	 */
	private int size;
	
	private List<CodeText> rootList;

	/**
	 * cumulative code length of each hierarchy level,
	 * derived from {@link CodeTextTableDefinition#getHierarchyLengthsOrDefault()}
	 */
	private int[] hierarchyLengths;
	
	/**
	 * Built only for custom-query tables and null otherwise; getByCode then falls back to walking
	 * rootList.
	 */
	private PatriciaTrie<CodeText> codeTrie;
	
	/**
	 * Null unless buildTries found ids, in which case getById throws IllegalStateException.
	 */
	private PatriciaTrie<CodeText> idTrie;
	
	@Override
	public void init(CodeText[] sortedFlatArray, CodeTextTableDefinition definition) {
		if (sortedFlatArray == null) {
			throw new IllegalArgumentException("[sortedFlatArray] can not be null");
		}
		if (this.definition != null) {
			throw new IllegalStateException("the table is initialized already");
		}
		Assert.notNull(definition, "[definition] is required");

		// 前3个元素的code要求不能为null
		int testSize = Math.min(sortedFlatArray.length, 3);
		// Only the first three codes are checked here.
		for (int i = 0; i < testSize; i++) {
			if (sortedFlatArray[i].getCode() == null) {
				throw new IllegalArgumentException("the [sortedFlatArray] contains invalid element whose code is null");
			}
		}
		
		this.definition = definition;
		this.size = sortedFlatArray.length;

		// Must run before isCodeBasedHierarchy, which reads hierarchyLengths.
		initHierarchyLengths();
		if (size > 0) {
			if (isCodeBasedHierarchy()) {
				rootList = getHierarchyRoots(sortedFlatArray); // this method will also set the parent
			} else {
				// Arrays.asList wraps the array, so rootList is fixed-size and shares its elements
				// with the input.
				rootList = Arrays.asList(sortedFlatArray);
			}
			if (definition.isCustomQuery()) {
				buildTries(sortedFlatArray);
			}
		} else {
			rootList = Collections.emptyList();
		}
	}

	private void initHierarchyLengths() {
		int[] hierLengths = definition.getHierarchyLengthsOrDefault();
		// A single level cannot form a hierarchy and is rejected. An empty array means a flat
		// table.
		if (hierLengths.length == 1) {
			throw new IllegalArgumentException("invalid hierarchy lengths");
		}
		if (hierLengths.length > 1) {
			// e.g. 1,2,2
			hierarchyLengths = new int[hierLengths.length]; 
			hierarchyLengths[0] = hierLengths[0];
			for (int i = 1; i < hierLengths.length; i++) {
				// Worked example: level lengths 1,2,2 become cumulative lengths 1,3,5, so a
				// third-level code has 5 characters.
				hierarchyLengths[i] = hierLengths[i] + hierarchyLengths[i - 1];
			}
		} else {
			hierarchyLengths = ZCollectionUtils.EMPTY_INT_ARRAY;
		}
	}
	
	@Override
	public String getTableName() {
		return definition != null ? definition.getName() : "<not_initialized>";
	}
	
	
	@Override
	public boolean isCodeBasedHierarchy() {
		if (hierarchyLengths.length > 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		if (size == 0) {
			return true;
		}
		return false;
	}

	@Override
	public int size() {
		return size;
	}
	
	@Override
	public CodeText[] toArray() {
		// In a hierarchy this holds only roots, so its length can be smaller than size().
		return rootList.toArray(new CodeText[rootList.size()]);
	}
	
	public List<CodeText> getRootList() {
		return rootList;
	}
	
	@Override
	public String toString() {
		if (definition == null) {
			return super.toString();
		}
		return new StringBuilder(String.valueOf(definition.getName())).append("(").append(size).append(")").toString();
	}

	private List<CodeText> getHierarchyRoots(CodeText[] sortedFlatArray) {
		// Capacity is only a sizing hint; for example, 30 items give min(10, 5) = 5.
		List<CodeText> roots = new ArrayList<>(Math.min(10, sortedFlatArray.length/6));

		// 初始化: 先添加第一个根节点，然后使用变量pre记录一下
		CodeText pre = sortedFlatArray[0];
		roots.add(pre);
		
		// 从第二个节点开始，到最后一个节点
		for (int i = 1; i < sortedFlatArray.length; i++) {
			CodeText current = sortedFlatArray[i];
			int curCodeLength = current.getCode().length();
			
			// Trace with codes 1, 101, 102, 2: 101 is longer than 1, so it becomes a child of 1.
			// 102 has the same length, so it takes its sibling's parent, 1. 2 is shorter, so the
			// loop climbs from 102 to 1, finds the equal length, and settles 2 at the top level.
			if (curCodeLength == pre.getCode().length()) { // 情况1: 和上一个是"兄弟"节点
				settleNodeInHierTable(roots, current, pre);
			} else if (curCodeLength < pre.getCode().length()) { // 情况2： "一度长辈节点"或者"多度长辈节点"
				boolean foundRightPos = false;
				CodeText parent = pre.getParent();
				while (parent != null) {
					if (parent.getCode().length() == curCodeLength) {
						settleNodeInHierTable(roots, current, parent);
						foundRightPos = true;
						break;
					} else {
						parent = parent.getParent();
					}
				}
				// When no ancestor has the same code length, the item becomes a new root.
				if (!foundRightPos) {
					roots.add(current);
				}
			} else { // 情况3： "儿子节点"
				current.setParent(pre);
			}
			pre = current;
		}
		return new ArrayList<CodeText>(roots);
	}
	
	private static void settleNodeInHierTable(List<CodeText> roots, CodeText node, CodeText sibling) {
		// A sibling with no parent is a root, so the node also becomes a root.
		if (sibling.getParent() == null) {
			roots.add(node);
		} else {
			node.setParent(sibling.getParent());
		}
	}

	@Override
	public CodeText getById(String id, boolean throwOnNotFound) {
		if (idTrie == null) {
			throw new IllegalStateException("CodeTexts in [" + definition.getName() + "] do not have [id] value");
		}
		// An empty id returns null even when throwOnNotFound is true.
		if (ZStringUtils.isEmpty(id)) {
			return null;
		}

		CodeText target = idTrie.get(id);
		if (target == null && throwOnNotFound) {
			throw new CodeTextItemNotFoundException(definition.getName()
					+ " does not contain item with id : " + id);
		}
		return target;
	}
	
	@Override
	public CodeText getByCode(String code) {
		return getByCode(code, true);
	}
	
	@Override
	public CodeText getByCode(String code, boolean throwOnNotFound) {
		if (ZStringUtils.isEmpty(code)) {
			return null;
		}
		
		CodeText target = null;
		if (codeTrie != null) {
			target = codeTrie.get(code);
		} else {
			 // direct search
			if (!isCodeBasedHierarchy()) {
				for (CodeText e : rootList) {
					if (code.equals(e.getCode())) {
						target = e;
						break;
					}
				}
			} else {
				// findFromHierTable already throws when asked to, so the check below only fires on
				// the trie and flat-list paths.
				target =  findFromHierTable(code, throwOnNotFound);
			}
		}
				
		if (target == null && throwOnNotFound) {
			throw new CodeTextItemNotFoundException(definition.getName()
					+ " does not contain item with code : " + code);
		}
		return target;
	}

	/**
	 * {@link #isCodeBasedHierarchy()} must be <code>true</code> to call this method.
	 */
	private CodeText findFromHierTable(String code, boolean throwOnNotFound) {
		// At each level it takes the first item whose code is a prefix of the sought code, then
		// descends into that item's children until the lengths match. With levels 1,3, code "102"
		// matches root "1", then descends and matches "102" exactly.
		CodeText target = null;
		List<CodeText> currentHier = this.rootList;
		while (ZCollectionUtils.notEmpty(currentHier)) {
			for (CodeText e : currentHier) { // 应该匹配0个或者多个，所以这里应该用startWiths
				if (code.startsWith(e.getCode())) {
					target = e;
					break; // 只会found maxium one
				}
			}
			if (target != null) {
				if (target.getCode().length() == code.length()) {
					break;
				} else { // 进入下一层搜索
					currentHier = target.getChildren();
					// Clearing target means an exhausted children list ends the walk with null.
					target = null;
				}
			} else {
				break;
			}
		}

		if (target == null && throwOnNotFound) {
			throw new CodeTextItemNotFoundException(definition.getName()
					+ " does not contain item with code : " + code);
		}
		return target;
	}
	
	/**
	 * 返回有序的对象
	 */
	@Override
	public List<CodeText> getChildrenByParentCode(String parentCode) {
		if (ZStringUtils.isEmpty(parentCode)) {
			// An empty parent code returns the top level as the live rootList, not a copy.
			return rootList;
		} else {
			// A flat table has no parent codes. findFromHierTable below throws if the parent is
			// absent.
			if (hierarchyLengths.length < 1) {
				throw new CodeTextItemNotFoundException(
						"Could not find children by parent code, because this is not a code-based hierarchy table : "
								+ definition.getName());
			}
			CodeText target = findFromHierTable(parentCode, true);
			List<CodeText> children = target.getChildren();
			if (children != null) {
				return children;
			}
			return Collections.emptyList();
		}
	}
	
	private void buildTries(CodeText[] sortedFlatArray) {
		codeTrie = new PatriciaTrie<>();
		for (CodeText e : sortedFlatArray) {
			codeTrie.put(e.getCode(), e);
		}
		
		// build id trie if possible
		boolean allWithId = true;
		// Only the first ten items are sampled for ids; later items without an id are simply not
		// indexed.
		int testSize = Math.min(10, sortedFlatArray.length);
		for (int i = 0; (allWithId && (i < testSize)); i++) {
			if (sortedFlatArray[i].getId() == null) {
				allWithId = false;
			}
		}
		
		if (allWithId) {
			idTrie = new PatriciaTrie<>();
			for (CodeText e : sortedFlatArray) {
				if (e.getId() != null) {
					idTrie.put(e.getId(), e);
				}
			}
		}
	}
	
	@Override
	public List<CodeText> getItemsWithCodePrefix(String prefix, int maxItems) {
		if (ZStringUtils.isEmpty(prefix)) {
			return Collections.emptyList();
		}
		if (isEmpty()) {
			return Collections.emptyList();
		}
		
		// Hierarchy tables take this path even when codeTrie was built.
		if (isCodeBasedHierarchy()) {
			return getItemsWithCodePrefixFromHierTable(prefix, maxItems);
		} else {
			if (codeTrie != null) {
				return getItemsWithPrefix(codeTrie, prefix, maxItems);
			} else {
				return getItemsWithCodePrefixFromSimpleList(rootList, prefix, maxItems);
			}
		}
	}

	private List<CodeText> getItemsWithPrefix(PatriciaTrie<CodeText> trie, String prefix, int maxItems) {
		List<CodeText> list = new ArrayList<>();
		SortedMap<String, CodeText> resultMap = trie.prefixMap(prefix);
		int count = 0;
		for (Map.Entry<String, CodeText> entry : resultMap.entrySet()) {
            list.add(entry.getValue());
            
            // Here a maxItems of zero or less means unlimited. prefixMap yields entries in key
            // order.
            if (maxItems > 0) {
            	++count;
            	if (count == maxItems) {
            		break;
            	}
            }
        }
		return list;
	}

	private List<CodeText> getItemsWithCodePrefixFromSimpleList(List<CodeText> list, String prefix, int maxItems) {
		// Zero returns nothing, and a negative value means unlimited.
		if (maxItems == 0) {
			return Collections.emptyList();
		}
		
		// Codes that share the prefix sit together in the sorted list, starting at the first code
		// that sorts at or after the prefix. For example, with 10,12,20 and prefix "1", the scan
		// starts at 10, keeps 10 and 12, and stops at 20.
		int startIndex = findClosestMinIndex(list, prefix);
		if (startIndex >= list.size()) {
			return Collections.emptyList();
		}
		List<CodeText> result = new ArrayList<>();
		int count = 0;
		for (int i = startIndex; i < list.size(); i++) {
			CodeText item = list.get(i);
			if (item.getCode().startsWith(prefix)) {
				result.add(item);
			} else {
				break;
			}
			
			if (maxItems > 0) {
            	++count;
            	if (count == maxItems) {
            		break;
            	}
            }
		}
		return result;
	}

	private List<CodeText> getItemsWithCodePrefixFromHierTable(String prefix, int maxItems) {
		if (maxItems == 0) {
			return Collections.emptyList();
		}
		
		// Picks the first level whose cumulative length reaches the prefix length. With lengths
		// 1,3,5: "102" gives depth 1 and matches exactly. "10" also gives depth 1, so its exact
		// part is "1". A 6-character prefix passes every level and returns empty.
		int currentDepth = -1;
		
		for (currentDepth = 0; currentDepth < hierarchyLengths.length; currentDepth++) {
			if (hierarchyLengths[currentDepth] >= prefix.length()) {
				break;
			}
		}
		if (currentDepth == hierarchyLengths.length) { // 说明prefix的长度过长，直接返回
			return Collections.emptyList();
		}

		String perfectMatchPrefix = (hierarchyLengths[currentDepth] == prefix.length()) ? 
				prefix : currentDepth > 0 ? prefix.substring(0, hierarchyLengths[currentDepth - 1]) : "";
		
		CodeText perfectMatchTarget = null;

		List<CodeText> currentList = this.rootList;
		// 逐级查找完全匹配perfectMatchPrefix的节点
		for (int i = 0; i <= currentDepth && hierarchyLengths[i] <= perfectMatchPrefix.length(); i++) {
			if (currentList == null) {
				return Collections.emptyList();
			}
			String code = perfectMatchPrefix.substring(0, hierarchyLengths[i]);
			CodeText mock = new CodeText(code, "mock");
			int index = Collections.binarySearch(currentList, mock);
			if (index < 0) { // 没找到，退出
				return Collections.emptyList();
			} else {
				perfectMatchTarget = currentList.get(index);
				currentList = perfectMatchTarget.getChildren();
			}
		}
		
		// For a partial prefix, the children of the last matched node (or rootList) are scanned as
		// a sorted flat list.
		if (perfectMatchPrefix.length() != prefix.length()) {// perfect match is shorter than prefix
			if (currentList == null) {
				return Collections.emptyList();
			} else {
				return getItemsWithCodePrefixFromSimpleList(currentList, prefix, maxItems);
			}
		} else { // perfect match 
			List<CodeText> result = new ArrayList<>(currentList != null ? (currentList.size() + 1) : 1);
			// An exact match returns the node first, then only its direct children. maxItems
			// counts the node too: 3 gives the node plus two children, and 1 gives the node alone.
			result.add(perfectMatchTarget); // add itself
			
			if (currentList != null) {
				if (maxItems < 0 || maxItems > 1) { // add the children
					if (maxItems >= 0 && maxItems < currentList.size() + 1) {
						int count = 1;
						for (CodeText e : currentList) {
							result.add(e);
							++count;
							if (count == maxItems) {
			            		return result;
			            	}
						}
					} else {
						result.addAll(currentList);
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * binary search in the style of java.util.Arrays
	 * */
	private int findClosestMinIndex(List<CodeText> list, String codePrefix) {
		int closestIndex = Integer.MAX_VALUE;
		
		int low = 0;
        int high = list.size() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            CodeText midVal = list.get(mid);
            int cmp = midVal.getCode().compareTo(codePrefix);
            if (cmp == 0) {
            	return mid;
            } else if (cmp < 0) {
                low = mid + 1;
            } else {
            	closestIndex = Math.min(closestIndex, mid);
                high = mid - 1;
            }
        }
		return (closestIndex == Integer.MAX_VALUE) ? 0 : closestIndex;
	}

	@Override
	public CodeText getByText(String text, boolean throwOnNotFound) {
		if (ZStringUtils.isEmpty(text)) {
				// Empty text throws only when throwOnNotFound is true; otherwise it returns null.
				if (throwOnNotFound) {
					throw new IllegalArgumentException("[text] can not be empty");
				} else {
					return null;
				}
		}

		CodeText target = findByTextFromAll(rootList, text);
		
		if (target == null && throwOnNotFound) {
			throw new CodeTextItemNotFoundException(definition.getName()
					+ " does not contain item with text : " + text);
		}
		return target;
	}
	
	private CodeText findByTextFromAll(List<CodeText> items, String targetPropertyValue) {
		// Searches depth-first, parent before children, and the first match in that order wins.
		for (CodeText item : items) {
			if (targetPropertyValue.equals(item.getText())) {
				return item;
			} else {
				if (item.getChildren() != null) {
					CodeText found = findByTextFromAll(item.getChildren(), targetPropertyValue);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public List<CodeText> getLeaves() {
		// A flat table returns a read-only view in code order. A hierarchy collects every
		// childless item and sorts the result by code.
		if (!isCodeBasedHierarchy()) {
			//need orderly
			return Collections.unmodifiableList(rootList);
		} else {
			List<CodeText> holder = new ArrayList<>();
			doGetLeaves(holder, rootList);
			Collections.sort(holder, CodeTextUtils.CODE_COMPARATOR);
			return holder;
		}
	}
	
	private void doGetLeaves(List<CodeText> holder, List<CodeText> items) {
		for (CodeText item : items) {
			if (item.getHasChildren()) {
				doGetLeaves(holder, item.getChildren());
			} else {
				holder.add(item);
			}
		}
	}
	
	/**
	 * 1. code: prefix匹配 <br />
	 * 2. text: contains (而不仅仅是startsWith) <br />
	 */
	@Override
	public List<CodeText> fuzzyQuery(String keyword) {
		keyword = keyword != null ? keyword.trim() : null;
		if (keyword == null || keyword.isEmpty()) {
			return Collections.emptyList();
		}
		
		// search code
		char firstChar = keyword.charAt(0);
		// A digit first means an unlimited code-prefix search. A Chinese character first means a
		// text-contains search over the whole tree. Any other first character returns empty.
		if (Character.isDigit(firstChar)) {
			return getItemsWithCodePrefix(keyword, -1);
		} else if (ZStringUtils.isChineseChar(firstChar)) {
			List<CodeText> matches = new ArrayList<>();
			doFuzzyQueryByText(matches, keyword, rootList);
			return matches;
		} else {
			return Collections.emptyList(); 
		}
	}

	private void doFuzzyQueryByText(List<CodeText> matches, String keyword, List<CodeText> items) {
		String text = null;
		for (CodeText e : items) {
			text = e.getText();
			// A match does not stop the descent, so a parent and its children can both be
			// returned.
			if (text != null && text.contains(keyword)) {
				matches.add(e);
			}
			if (e.getHasChildren()) {
				doFuzzyQueryByText(matches, keyword, e.getChildren());
			}
		}
	}

	
}
