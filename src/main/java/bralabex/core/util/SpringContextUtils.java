/*
 * Reads settings from a context's Environment: typed properties with a default, and whether the
 * profile "release" is active.
 */
package bralabex.core.util;

import org.springframework.context.ApplicationContext;

public abstract class SpringContextUtils {

	/** The property converted to the type, or the default when it is not set. */
	public static <T> T resolveProperty(ApplicationContext context, String name, Class<T> type, T defaultValue) {
		return context.getEnvironment().getProperty(name, type, defaultValue);
	}

	/** True unless the profile "release" is active. */
	public static boolean notReleaseProfile(ApplicationContext context) {
		for (String profile : context.getEnvironment().getActiveProfiles()) {
			// Case is ignored, so "Release" or "RELEASE" also count as the release profile.
			if ("release".equalsIgnoreCase(profile)) {
				return false;
			}
		}
		return true;
	}
}
