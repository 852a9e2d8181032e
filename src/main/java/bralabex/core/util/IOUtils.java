/*
 * Reads every remaining byte of a stream into memory, and closes the stream even when reading
 * fails.
 */
package bralabex.core.util;

import java.io.IOException;
import java.io.InputStream;

public abstract class IOUtils {
	/** Reads the stream to its end and closes it. */
	public static byte[] readStream(InputStream in) throws IOException {
		try (InputStream input = in) {
			return input.readAllBytes();
		}
	}
}
