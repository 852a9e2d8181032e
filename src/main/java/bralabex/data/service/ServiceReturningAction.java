package bralabex.data.service;

/**
 * returning service action with the source service support
 *
 */
public interface ServiceReturningAction<T> {

    /**
     * do required action with the source service support.
     *
     * @param requirement
     * @return returning result.
     */
    T run(ServiceRequirement requirement);
}
