/*
 * Static entry point for code-table lookups: once the Spring context has refreshed, a listener
 * stores the CodeTextFetcher and CodeTextCacheManipulater beans in static fields. The lookup
 * methods then fetch the table by name and delegate to it, so calls made before that refresh find
 * the fetcher null. It also resolves text through the CodeTextInfo annotation on an entity getter
 * and builds the string keys for the central cache.
 */
package bralabex.data.codetext;

import java.lang.reflect.Method;
import java.util.Comparator;

import org.springframework.context.ApplicationContext;

import bralabex.core.context.ContextRefreshEventListener;
import bralabex.core.context.ZSpringApplicationListener;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;

public abstract class CodeTextUtils {
	
	private static CodeTextFetcher fetcher;
	
	private static CodeTextCacheManipulater cacheManipulater;
	
	static {
		ZSpringApplicationListener.addListener(new ContextRefreshEventListener() {
			@Override
			public void postContextRefresh(ApplicationContext context) {
				fetcher = context.getBean(CodeTextFetcher.class);
				cacheManipulater = context.getBean(CodeTextCacheManipulater.class);
			}
		});
	}
	
	private CodeTextUtils() {
		
	}
	
	public static CodeTextFetcher getFetcher() {
		return fetcher;
	}

	public static CodeTextCacheManipulater getCacheManipulater() {
		return cacheManipulater;
	}
	
	public static CodeText getById(String tableName,String id,boolean throwIfNull) {
		return getFetcher().get(tableName).getById(id,throwIfNull);
	}
	
	public static CodeText getByCode(String tableName,String code,boolean throwIfNull) {
		return getFetcher().get(tableName).getByCode(code,throwIfNull);
	}
	
	public static CodeText getByText(String tableName,String text,boolean throwIfNull) {
		return getFetcher().get(tableName).getByText(text,throwIfNull);
	}
	
	public static String getTextByCode(String tableName,String code) {
		// An empty or null code returns null without fetching the table.
		return ZStringUtils.isEmpty(code) ? null : getByCode(tableName,code,true).getText();
	}
	
	public static String getTextsByCodes(String tableName,String codes) {
		if (ZStringUtils.isEmpty(codes)) {
			return null;
		}
		CodeTextTable table = getFetcher().get(tableName);
		// Codes are split on commas without trimming, and the texts are joined in the same order:
		// "1,2" gives the text of 1, a comma, then the text of 2.
		String[] array = codes.split(",");
		StringBuilder sb = new StringBuilder(array.length * 10);
		for (String c : array) {
			CodeText e = table.getByCode(c,true);
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(e.getText());
		}
		return sb.toString();
	}
	
	private static CodeTextInfo getCodeTextInfo(Class<?> entityClass,String propertyName) {
		if (entityClass == null || propertyName == null) {
			throw new IllegalArgumentException("neither [entityClass] nor [propertyName] can be null");
		}
		Method getter = ZReflectionUtils.getGetter(entityClass,propertyName);
		// Only the getter is checked for the annotation; a getter without it makes this method
		// throw IllegalArgumentException.
		CodeTextInfo info = getter.getAnnotation(CodeTextInfo.class);
		if (info == null) {
			throw new IllegalArgumentException(new StringBuilder().append(CodeTextInfo.class)
										.append(" is not present on the getter of ").append(entityClass.getName())
										.append(".").append(propertyName).toString());
		}
		return info;
	}
	
	public static String getTextByCode(Class<?> entityClass,String propertyName,String code) {
		if (ZStringUtils.isEmpty(code)) {
			return null;
		}
		CodeTextInfo info = getCodeTextInfo(entityClass,propertyName);
		// Multiple-choice fields hold comma-separated codes, so they take the joined-text path.
		if (info.multiple()) {
			return getTextsByCodes(info.table(),code);
		} else {
			return getTextByCode(info.table(),code);
		}
	}
	
	public static String getCentralCacheKey(String tableName,String key) {
		if (key == null) {
			key = "";
		}
		// Table "sex" and key "1" give "codetext:sex:1", and a null key gives "codetext:sex:"; the
		// length passed to sb only sets the starting capacity.
		return ZStringUtils.sb(tableName.length() + key.length() + 15).append("codetext:").append(tableName).append(':').append(key).toString();
	}
	
	public static String getCentralCacheTableLoadKey(String tableName) {
		return ZStringUtils.sb(tableName.length() + 20).append("codetext.loaded:").append(tableName).toString();
	}

	public static final Comparator<CodeText> CODE_COMPARATOR = new Comparator<CodeText>() {
		@Override
		public int compare(CodeText x,CodeText y) {
			// Orders by plain string comparison of the codes, so "10" sorts before "9".
			return x.getCode().compareTo(y.getCode());
		}
	};
	
}
