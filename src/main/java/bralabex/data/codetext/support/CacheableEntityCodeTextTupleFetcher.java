/*
 * Builds, per entity class, the list of CodeTextTuples for properties whose name ends in "Code"
 * and whose getter carries @CodeTextInfo. Spring caches each list in the "reflect" cache keyed by
 * class; refresh evicts one class's entry and refreshAll clears the cache.
 */
package bralabex.data.codetext.support;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.data.codetext.CodeTextInfo;

/** cache entity's CodeText tuples. */
public class CacheableEntityCodeTextTupleFetcher {

	public CacheableEntityCodeTextTupleFetcher() {
	}

	/** 刷新指定Class的缓存数据. */
	@CacheEvict(value = "reflect", beforeInvocation = false, allEntries = false)
	public void refresh(Class<?> entityClass) {
		// no-op cause @CacheEvict
	}

	/** 刷新全部缓存数据. */
	@CacheEvict(value = "reflect", beforeInvocation = false, allEntries = true)
	public void refreshAll() {
		// no-op cause @CacheEvict
	}

	@Cacheable("reflect")
	public List<CodeTextTuple> getEntityCodeTextTuples(Class<?> entityClass) {
		CachedIntrospectionResultsProxy proxy = CachedIntrospectionResultsProxy.forClass(entityClass);
		List<CodeTextTuple> tuples = new ArrayList<>();
		for (PropertyDescriptor pd : proxy.getPropertyDescriptors()) {
			// A getter is required because the annotation is read from it, and CodeTextTuple later
			// reads it again.
			if (pd.getName().endsWith("Code") && pd.getReadMethod() != null && pd.getReadMethod().isAnnotationPresent(CodeTextInfo.class)) {
				tuples.add(new CodeTextTuple(proxy, pd));
			}
		}
		// A class without such properties caches the shared immutable empty list; update checks
		// isEmpty and stops early.
		return (tuples.isEmpty()) ? Collections.<CodeTextTuple> emptyList() : tuples;
	}

}
