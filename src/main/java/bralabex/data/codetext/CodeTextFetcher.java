package bralabex.data.codetext;

/**
 * 提供基础的获取功能。
 *
 */
public interface CodeTextFetcher {
	
	/**
	 * 依据定义名称获取默认的类级别的表，并添注到缓存中。
	 * @param tableName 对应于{@link CodeTextTableDefinition#getName()}
	 */
	public CodeTextTable get(String tableName);
	
	/**
	 * 依据key获取对象(单条记录实体、字符串、数字、集合等)，并添注到缓存中。
	 */
	public Object get(String key,Object sql);
	
}
