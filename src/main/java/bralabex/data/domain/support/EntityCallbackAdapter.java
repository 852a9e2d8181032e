/*
 * Base for EntityListener implementations whose hooks all do nothing; subclasses override supports
 * and the hooks they need.
 */
package bralabex.data.domain.support;

import bralabex.data.domain.EntityListener;

/**
 * 空实现。
 */
public abstract class EntityCallbackAdapter implements EntityListener {

	@Override
	public int getOrdinal() {
		// Every adapter has ordinal 1 unless overridden. Equal ordinals keep the order in which
		// the beans arrived, since Arrays.sort on objects is stable.
		return 1;
	}
	
	@Override
	public int compareTo(EntityListener x) {
		// Lower ordinals sort first.
		return Integer.compare(getOrdinal(), x.getOrdinal());
	}
	
	@Override
	public boolean supports(Object entity) {
		// Returning false means EntityListenerProxy never calls the hooks of a subclass that does
		// not override this.
		return false;
	}

	@Override
	public void prePersist(Object entity) {
		// 默认实现是空的
	}

	@Override
	public void postPersist(Object entity) {
		// 默认实现是空的
	}

	@Override
	public void preUpdate(Object entity) {
		// 默认实现是空的
	}

	@Override
	public void postUpdate(Object entity) {
		// 默认实现是空的
	}

	@Override
	public void preRemove(Object entity) {
		// 默认实现是空的
	}

	@Override
	public void postRemove(Object entity) {
		// 默认实现是空的
	}

}
