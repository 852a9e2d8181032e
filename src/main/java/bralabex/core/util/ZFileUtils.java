/*
 * File-system helpers over java.nio: class path resources as Paths, UTF-8 text reading and
 * writing, directory creation, the temp directory, and recursive deletion.
 */
package bralabex.core.util;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.util.FileSystemUtils;

public abstract class ZFileUtils {

	/** The path of a resource under the class's package directory, or null when it is absent. */
	public static Path getClassResourcePath(Class<?> cls, String name) {
		// Class.getResource resolves the name against the class's package unless it starts with
		// "/".
		return toPath(cls.getResource(name));
	}

	/** The path of a class path resource, or null when it is absent. */
	public static Path getClassResourcePath(ClassLoader classLoader, String name) {
		return toPath(classLoader.getResource(name));
	}

	private static Path toPath(URL url) {
		try {
			// A resource inside a jar has a jar: URI with no default file-system provider;
			// Paths.get throws, and the resource is reported as null, the same as an absent one.
			return url == null ? null : Paths.get(url.toURI());
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeString(String content, Path path) throws IOException {
		// With no open options, the file is created or truncated before writing.
		Files.write(path, content.getBytes(StandardCharsets.UTF_8));
	}

	public static String readString(Path path) throws IOException {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	public static void mkdirsIfNotExists(Path dir) {
		try {
			// An existing directory is accepted; an existing regular file at the path fails, and
			// so does anything the process may not create.
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new IllegalStateException("failed to create directory " + dir, e);
		}
	}

	public static Path getTempPath() {
		return Paths.get(System.getProperty("java.io.tmpdir"));
	}

	/** Deletes a file or a whole directory; failures are ignored. */
	public static void deleteQuietly(Path path) {
		try {
			// A missing path returns false without an exception.
			FileSystemUtils.deleteRecursively(path);
		} catch (IOException e) {
			// ignored
		}
	}
}
