/*
 * Callback that ZSpringApplicationListener calls with each refreshed context, or at once on
 * registration when a refreshed context is still open.
 */
package bralabex.core.context;

import org.springframework.context.ApplicationContext;

/**
 * Gets the application context once it has been refreshed.
 */
public interface ContextRefreshEventListener {
	void postContextRefresh(ApplicationContext context);
}
