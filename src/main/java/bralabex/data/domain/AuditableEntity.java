/*
 * Contract for entities that record who created and last updated them and when. Each user is held
 * both as a User-typed object and as a separate rn string, with a timestamp beside each.
 */
package bralabex.data.domain;

import java.util.Date;

import org.springframework.data.domain.Persistable;

/**
 * 具备审计功能的实体。
 * <p> User 创建/最后更新用户的类型。
 */
public interface AuditableEntity<User> extends Persistable<String> {

	/**
	 * Property names matching the createdUser and lastUpdatedUser accessors below.
	 */
	public static final String CREATED_USER = "createdUser";
	public static final String LAST_UPDATED_USER = "lastUpdatedUser";

	User getCreatedUser();

	void setCreatedUser(final User aUser);

	String getCreatedUserRn();

	void setCreatedUserRn(String rn);

	Date getCreatedTime();

	void setCreatedTime(Date date);

	User getLastUpdatedUser();

	void setLastUpdatedUser(final User aUser);

	String getLastUpdatedUserRn();

	void setLastUpdatedUserRn(String rn);

	Date getLastUpdatedTime();

	void setLastUpdatedTime(Date date);

}
