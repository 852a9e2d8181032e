package bralabex.core.context;

/**
 * Entry point for objects that are not Spring beans (such as JPA entity listeners) to be told of the
 * refreshed context; shares the listeners of {@link ZSpringApplicationListener}.
 */
public class ContextRefreshEventPublisher extends ZSpringApplicationListener {
}
