/*
 * Groups cache access into a central store, which can be switched off and offers put, get and
 * evict by string key, and a local store read by key or by table definition.
 */
package bralabex.data.codetext;

/**
 * 只负责codetext相关的本地缓存和中央缓存操作
 *
 */
public interface CodeTextCacheManipulater {
	
	public boolean isCentralCacheEnabled();
	
	public Object putToCentralCache(String key,Object value);
	
	public Object getFromCentralCache(String key);
	
	public void evictFromCentralCache(String key);
	
	public CodeTextTable getFromLocalCache(CodeTextTableDefinition table);
	
	public Object putToLocalCache(String key,Object value);
	
	public Object getFromLocalCache(String key);

}
