package bralabex.data.domain.support;

/**
 * 普通字段的路径信息
 * <p>
 * <strong>[说明]</strong>本类用于描述不同于关联结构的普通字段的读写访问。
 * <p>
 * <strong>[说明]</strong>不建议直接 new 本类及其子类的实例对象。而应使用 {@link AbstractFieldPathInfo#getInfo(Class, String)}
 * 
 * @see ManyToOneInfo
 * @see OneToManyInfo
 */
public class SimpleFieldInfo extends AbstractFieldPathInfo {

	/**
	 * @param path
	 *            字段描述路径
	 */
	public SimpleFieldInfo(RefPath path) {
		// CacheableFieldPathInfoFetcher creates this class by reflection, so this public RefPath
		// constructor must stay.
		super(path);
	}
}
