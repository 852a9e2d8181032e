package bralabex.data.query;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;

import bralabex.core.util.IOUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.core.xml.JaxbUtils;
import bralabex.data.jpa.CommonDao;

public class TemplateQueriesHolder implements InitializingBean {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private CommonDao dao;
	@Autowired
	private ApplicationContext applicationContext;

	private Path directory;

	/**
	 * Keeps its initial value when no query is loaded, since the hash is computed only for a
	 * non-empty map.
	 */
	private String queriesHashCode = "";
	/**
	 * Replaced wholesale while loading; before afterPropertiesSet, every executor lookup fails.
	 */
	private Map<String/* queryId */, TemplateQuery> queryMap = Collections.emptyMap();

	public void setDirectory(Path directory) {
		this.directory = directory;
	}

	String getQueriesHashCode() {
		return queriesHashCode;
	}

	/**
	 * Each call builds a new executor sharing this holder and the dao.
	 */
	public TemplateQueryExecutor executor(String queryId) {
		if (queryId == null) {
			throw new IllegalArgumentException("[queryId] is required");
		}
		TemplateQuery query = queryMap.get(queryId);
		if (query == null) {
			throw new IllegalArgumentException(
					new StringBuilder("no template query with id: ").append(queryId)
							.toString());
		}
		return new TemplateQueryExecutor(this, query, dao);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		loadQueryFiles();
	}

	private void loadQueryFiles() throws Exception {
		if (directory == null) {
			// load from classpath
			Resource[] resources = applicationContext
					.getResources("classpath*:queries/**/*.xml");
			// Queries are keyed by id, so a later file's query replaces an earlier one with the
			// same id, and resource order decides which wins.
			queryMap = new HashMap<>(resources.length);
			for (Resource resource : resources) {
				// Here a read or unmarshal error propagates and fails bean startup, unlike the
				// directory path, which logs and skips a bad file.
				byte[] bytes = IOUtils.readStream(resource.getInputStream());
				TemplateQueryCollection queryCollection = JaxbUtils.unmarshal(
						TemplateQueryCollection.class, bytes);
				if (queryCollection.getQueries() != null) {
					queryCollection.getQueries().forEach(q -> {
						queryMap.put(q.getId(), q);
					});
				}
			}
		} else {
			// A missing directory is only warned about, and no query is loaded from it.
			if (!Files.exists(directory)) {
				logger.warn("{} is enabled but the storage directory[{}] does not exist",
						getClass().getSimpleName(), directory);
			}
			queryMap = new HashMap<>(64);
			if (Files.exists(directory)) {
				loadFilesFromDirectory();
			}
		}

		// Sorting makes the hash independent of load order, e.g. ids b and a both give the md5 of
		// "ab".
		if (queryMap.size() > 0) {
			List<String> ids = new ArrayList<>(queryMap.size());
			queryMap.values().forEach(q -> ids.add(q.getId()));
			Collections.sort(ids);
			// 20 characters per id is only an initial capacity estimate.
			StringBuilder sb = ZStringUtils.sb(ids.size() * 20);
			ids.forEach(id -> sb.append(id));
			queriesHashCode = ZStringUtils.md5AsHex(sb.toString());
		}
	}

	private void loadFilesFromDirectory() throws Exception {
		// Every regular file in the tree is visited, subdirectories included, whatever its
		// extension.
		Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
					throws IOException {
				try {
					TemplateQueryCollection queryCollection = JaxbUtils.unmarshal(
							TemplateQueryCollection.class, file.toFile());
					if (queryCollection.getQueries() != null) {
						queryCollection.getQueries().forEach(q -> {
							queryMap.put(q.getId(), q);
						});
					}
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder(
								"loaded template queries file: ").append(file.getFileName())
								.toString());
					}
				} catch (Exception exception) {
					logger.error(new StringBuilder(
							"failed to unmarshal template queries from: ").append(file)
							.toString(), exception);
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

}
