package bralabex.data;

/**
 * Gives the user logged in now, for auditing.
 */
public interface UserFetcher<User> {
	/**
	 * @param required when true and no user is logged in, an exception is thrown; else null
	 */
	User getCurrentUser(boolean required);
}
