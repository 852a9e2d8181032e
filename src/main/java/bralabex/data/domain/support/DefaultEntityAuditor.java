package bralabex.data.domain.support;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.util.Assert;

import bralabex.data.UserFetcher;
import bralabex.data.domain.AuditableEntity;
import bralabex.data.domain.EntityAuditor;
import bralabex.data.domain.UuidEntity;

/**
 * Default {@link EntityAuditor}.
 * 
 * <p>
 * For entity(persist/update) of type {@link AuditableEntity}, this auditor fill the entity's
 * <code>createdTime/lastUpdatedTime/createdUser/lastUpdatedUser</code> with value of
 * current logged in user and current time.
 * 
 * <p>
 * this entity lister provides an optional setter method of {@link UserFetcher}
 * for current logged in user fetching, see details in {@link UserFetcher}
 * 
 * <p>
 * configurable
 * 
 */
@Configurable
public class DefaultEntityAuditor<User> extends EntityCallbackAdapter implements EntityAuditor {

	protected UserFetcher<User> userFetcher;

	@Override
	public int getOrdinal() {
		// Order 0 relative to other EntityAuditor instances.
		return 0;
	}

	@Override
	public boolean supports(Object entity) {
		return entity instanceof AuditableEntity;
	}

	/**
	 * see details in {@link UserFetcher}
	 * 
	 * @param userFetcher
	 */
	@Autowired(required = false)
	public void setUserFetcher(UserFetcher<User> userFetcher) {
		// Null is rejected even though injection is optional. When no UserFetcher bean exists, the
		// setter is not called and no user is stamped.
		Assert.notNull(userFetcher, "[userFetcher] is requried");
		this.userFetcher = userFetcher;
	}

	/**
	 * @return null if no user presented
	 */
	protected User getCurrentUser() {
		return this.userFetcher != null ? this.userFetcher.getCurrentUser(false) : null;
	}

	@Override
	public void prePersist(Object obj) {
		// Casts without checking, so callers must have passed supports() first.
		@SuppressWarnings("unchecked")
		AuditableEntity<User> entity = (AuditableEntity<User>) obj;
		// One Date is shared, so the created and last-updated times are equal on insert.
		Date now = new Date();
		entity.setCreatedTime(now);
		entity.setLastUpdatedTime(now);
		User user = getCurrentUser();
		if (user != null) {
			entity.setCreatedUser(user);
			entity.setLastUpdatedUser(user);

			// The current user must be a UuidEntity or this cast fails. Its record name is stored
			// next to the reference.
			String userRn = ((UuidEntity) user).getRecordName();
			entity.setCreatedUserRn(userRn);
			entity.setLastUpdatedUserRn(userRn);
		}
	}

	@Override
	public void preUpdate(Object obj) {
		@SuppressWarnings("unchecked")
		AuditableEntity<User> entity = (AuditableEntity<User>) obj;
		// Only the last-updated fields change. The created fields keep their insert values.
		entity.setLastUpdatedTime(new Date());
		User user = getCurrentUser();
		if (user != null) {
			entity.setLastUpdatedUser(user);
			entity.setLastUpdatedUserRn(((UuidEntity) user).getRecordName());
		}
	}

}
