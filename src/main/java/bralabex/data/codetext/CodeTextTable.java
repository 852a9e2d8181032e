/*
 * Contract for a loaded code table: init receives the root items and their definition, after which
 * items are found by id, code or text, by code prefix and depth, by parent code, as leaves, or by
 * keyword.
 */
package bralabex.data.codetext;

import java.io.Serializable;
import java.util.List;

public interface CodeTextTable extends Serializable,Cloneable {
	
	/**
	 * A zero-length array has no elements to change, so one instance can be shared.
	 */
	public static final CodeText[] EMPTY_CT_ARRAY = new CodeText[0];
	
	public void init(CodeText[] rootItems, CodeTextTableDefinition definition);
	
	public String getTableName();

    public boolean isCodeBasedHierarchy();
    
    public boolean isEmpty();
    
    /**
     * 最外层children的数量。没有对象返回0。内部children、leaves等数组长度不包括在内。
     */
    public int size();
    
    public CodeText[] toArray();
    
    public List<CodeText> getChildrenByParentCode(String parentCode);
    
    public CodeText getById(String id,boolean checkNull);
    
    public CodeText getByCode(String code);
    
    public CodeText getByCode(String code,boolean checkNull);
    
    public List<CodeText> getItemsWithCodePrefix(String prefix,int depth);
    
    public List<CodeText> getLeaves();
    
    public CodeText getByText(String text,boolean checkNull);
    
    /**
     * 依据keyword模糊查询代码表项。{@code keyword}中可以包含{@code id}、{@code code}、{@code text}的值。
     */
    public List<CodeText> fuzzyQuery(String keyword);

}
