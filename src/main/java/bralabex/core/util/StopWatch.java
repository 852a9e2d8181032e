/*
 * Measures elapsed wall time with System.nanoTime: up to now before stop is called, and up to the
 * stop once it has been called.
 */
package bralabex.core.util;

/**
 * Measures elapsed time.
 */
public class StopWatch {
	private long startNanos;
	/**
	 * -1 means not stopped; stopping again moves the end to the later time.
	 */
	private long stopNanos = -1;

	public StopWatch(boolean start) {
		if (start) {
			startNanos = System.nanoTime();
		}
	}

	public void stop() {
		stopNanos = System.nanoTime();
	}

	public double getElapsedSeconds() {
		long end = stopNanos >= 0 ? stopNanos : System.nanoTime();
		return (end - startNanos) / 1e9;
	}
}
