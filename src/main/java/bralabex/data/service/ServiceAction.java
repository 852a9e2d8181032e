package bralabex.data.service;

/**
 * specific service action with the source service support
 *
 */
public interface ServiceAction {

    /**
     * do required action with the source service support.
     *
     * @param requirement
     */
    void run(ServiceRequirement requirement);
}
