/*
 * Shares one static listener list and one static last-refreshed context across every instance and
 * subclass. The lock on the list guards the context field and each listener's registration
 * together. The list's copy-on-write iteration lets listeners be added while a refresh is
 * notifying them.
 */
package bralabex.core.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Hands the refreshed application context to the registered {@link ContextRefreshEventListener}s.
 * A listener added before the refresh gets the context when it has refreshed; one added later gets
 * the last refreshed context at once, unless that context has closed since.
 */
public class ZSpringApplicationListener implements ApplicationListener<ApplicationContextEvent> {
	private static final List<ContextRefreshEventListener> listeners = new CopyOnWriteArrayList<>();
	private static volatile ApplicationContext refreshedContext;

	public static void addListener(ContextRefreshEventListener listener) {
		ApplicationContext context;
		// The registration and the read share the lock with the refresh's assignment, so a
		// listener never misses a refresh. Either it is in the list before the context is set and
		// the loop below reaches it, or it reads the new context here.
		synchronized (listeners) {
			listeners.add(listener);
			context = refreshedContext;
		}
		// The callback runs outside the lock, so a slow listener or one that adds further
		// listeners does not hold up other threads.
		if (context != null) {
			listener.postContextRefresh(context);
		}
	}

	@Override
	public void onApplicationEvent(ApplicationContextEvent event) {
		ApplicationContext context = event.getApplicationContext();
		if (event instanceof ContextClosedEvent) {
			synchronized (listeners) {
				// An identity check: closing some other context, such as a child, leaves the
				// current one in place.
				if (refreshedContext == context) {
					refreshedContext = null;
				}
			}
			return;
		}
		if (!(event instanceof ContextRefreshedEvent)) {
			return;
		}
		synchronized (listeners) {
			refreshedContext = context;
		}
		// The copy-on-write list lets this loop run while other threads add listeners, without a
		// ConcurrentModificationException.
		for (ContextRefreshEventListener listener : listeners) {
			listener.postContextRefresh(context);
		}
	}
}
