package bralabex.data.service;

/**
 * Common services.
 *
 */
public interface CommonService extends ServiceOperation {

    /**
     * get essential requirement
     *
     * @return
     */
    public ServiceRequirement getRequirement();

    /**
     * do some extra service action.
     *
     * @param action
     */
    void run(ServiceAction action);

    /**
     * do some extra service action.
     *
     * @param action
     * @return
     */
    <T> T run(ServiceReturningAction<T> action);
}
