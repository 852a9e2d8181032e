/*
 * Keeps one FreeMarker Configuration per template directory. It is created on the first get and
 * reused afterwards, so templates the configuration loads are cached with it. genToString loads a
 * template by a name relative to that directory, renders it with the model and returns the text.
 * getEntryPath only builds the path and does not check that a file exists there.
 */
package bralabex.core.templateengine;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import freemarker.template.Configuration;

/**
 * Renders FreeMarker templates of one directory. Tags are written in square brackets
 * ({@code [#if ...]}) and values as {@code ${...}}; numbers render without grouping.
 */
public class FmHelper {
	/**
	 * Never cleared and keyed by Path equality, so "a/../b" and "b" get separate helpers and
	 * separate caches.
	 */
	private static final Map<Path, FmHelper> helpers = new ConcurrentHashMap<>();

	private final Path templateDir;
	private final Configuration configuration;

	private FmHelper(Path templateDir) {
		this.templateDir = templateDir;
		// Pins FreeMarker's incompatible-improvements level, so template behaviour does not shift
		// when the library is upgraded.
		this.configuration = new Configuration(Configuration.VERSION_2_3_31);
		// Under square-bracket syntax, angle-bracket text such as <#if> is not a tag and is output
		// literally.
		this.configuration.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX);
		this.configuration.setDefaultEncoding("UTF-8");
		// Numbers render as plain numbers (1500, 1500.5), as a SQL statement needs them.
		this.configuration.setNumberFormat("computer");
		try {
			// A missing path, or one that is not a directory, fails here, and get then throws
			// IllegalArgumentException.
			this.configuration.setDirectoryForTemplateLoading(templateDir.toFile());
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid template directory: " + templateDir, e);
		}
	}

	/** One helper per directory. */
	public static FmHelper get(Path templateDir) {
		// The constructor runs only on the first call for a directory.
		return helpers.computeIfAbsent(templateDir, FmHelper::new);
	}

	/** The path of the named template in the directory. */
	public Path getEntryPath(String name) {
		return templateDir.resolve(name);
	}

	public String genToString(Map<String, Object> model, String templateName) throws Exception {
		StringWriter writer = new StringWriter();
		// A missing template or a template error propagates as an exception.
		configuration.getTemplate(templateName).process(model, writer);
		return writer.toString();
	}
}
