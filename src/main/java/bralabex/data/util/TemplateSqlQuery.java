/*
 * Builds and runs a native SQL query whose text is rendered from a template file. Callers
 * configure the instance through chained setters, then call getList or getSingleResult. Both call
 * buildQuery, which checks the required settings, renders the SQL from the parameters map, creates
 * the query through CommonDao, applies paging and binds parameters. The same map feeds both the
 * template and the binding.
 */
package bralabex.data.util;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.springframework.util.Assert;

import bralabex.core.templateengine.FmHelper;
import bralabex.core.util.ZFileUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.data.jpa.CommonDao;

public class TemplateSqlQuery {

    /**
     * Both keys start with "_", so the template can read them but they are never bound as query
     * parameters.
     */
    public static final String VAR_SELECTION = "_selection";
    public static final String VAR_SORT = "_sort";

    private final CommonDao dao;

    private Path templateDirectory;
    private String templateFile;

    private Map<String, Object> parameters;

    /**
     * -1 means unset: firstResult is applied only when it is 0 or more, and maxResults only when
     * it is above 0, so 0 also means no limit.
     */
    private int firstResult = -1;
    private int maxResults = -1;

    private boolean rowToMap;

    /**
     * Reassigned on every buildQuery call.
     */
    private FmHelper fmHelper;

    public TemplateSqlQuery(CommonDao dao) {
        Assert.notNull(dao);
        this.dao = dao;
    }

    /**
     * Creates the map lazily; if setParameters supplied a map, later setters write into that
     * caller-owned map.
     */
    private Map<String, Object> ensureParameters() {
        if (parameters == null) {
            parameters = new HashMap<String, Object>();
        }
        return parameters;
    }

    /**
     * Resolves the class's own resource path and fails at once if it cannot be found.
     */
    public TemplateSqlQuery setTemplateDirectory(Class<?> cls) {
        templateDirectory = ZFileUtils.getClassResourcePath(cls, "");
        if (templateDirectory == null) {
            throw new IllegalArgumentException(
                    "can not find directory : " + cls.getPackage().getName().replace(".", "/"));
        }
        return this;
    }

    public TemplateSqlQuery setTemplateDirectory(ClassLoader cl, String directory) {
        templateDirectory = ZFileUtils.getClassResourcePath(cl, directory);
        if (templateDirectory == null) {
            throw new IllegalArgumentException("can not find directory [" + directory + "] under class path");
        }
        return this;
    }

    public TemplateSqlQuery setTemplateDirectory(String directory) {
        return setTemplateDirectory(ZReflectionUtils.getDefaultClassLoader(), directory);
    }

    /**
     * Unlike the other overloads, this one does not check that the directory exists.
     */
    public TemplateSqlQuery setTemplateDirectory(Path templateDirectory) {
        this.templateDirectory = templateDirectory;
        return this;
    }

    public TemplateSqlQuery setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
        return this;
    }

    /**
     * Keeps the given reference as is; passing null clears all parameters, including selection and
     * sort.
     */
    public TemplateSqlQuery setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    public TemplateSqlQuery setParameter(String name, Object value) {
        ensureParameters().put(name, value);
        return this;
    }

    public TemplateSqlQuery setSelection(String selection) {
        ensureParameters().put(VAR_SELECTION, selection);
        return this;
    }

    public TemplateSqlQuery setSort(Boolean sort) {
        ensureParameters().put(VAR_SORT, sort);
        return this;
    }

    /**
     * For example, setPaging(20, 10) skips 20 rows and returns at most 10.
     */
    public TemplateSqlQuery setPaging(int firstResult, int maxResults) {
        this.firstResult = firstResult;
        this.maxResults = maxResults;
        return this;
    }

    public TemplateSqlQuery noPaging() {
        return setPaging(-1, -1);
    }

    public TemplateSqlQuery setRowToMap(boolean rowToMap) {
        this.rowToMap = rowToMap;
        return this;
    }

    /**
     * The map must be non-empty even for SQL without bind variables, so at least one entry, such
     * as a "_" variable, has to be set.
     */
    private Query buildQuery() {
        if (templateDirectory == null) {
            throw new IllegalStateException("[templateDirectory] is required");
        }
        if (templateFile == null) {
            throw new IllegalStateException("[templateFile] is required");
        }
        if (parameters == null || parameters.isEmpty()) {
            throw new IllegalStateException("[parameters] is required");
        }

        fmHelper = FmHelper.get(templateDirectory);

        String sql = null;

        try {
            // The template sees every entry, including the "_" ones; any rendering failure is
            // rethrown as IllegalStateException naming the file.
            sql = fmHelper.genToString(parameters, templateFile);
        } catch (Exception e) {
            throw new IllegalStateException("failed to generate sql by template : " + templateFile, e);
        }

        Query query = dao.createSQLQuery(sql);

        if (firstResult >= 0)
            query.setFirstResult(firstResult);
        if (maxResults > 0)
            query.setMaxResults(maxResults);

        // Every entry without a leading "_" is bound by name, so each one must match a named
        // parameter in the rendered SQL.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String name = entry.getKey();
            // names starting with "_" are template-only variables, not query parameters
            if (name.startsWith("_")) {
                continue;
            }
            query.setParameter(name, entry.getValue());
        }

        if (rowToMap) {
            ZDataUtils.resultRowToMap(query);
        }

        return query;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList() {
        // Each call renders the template again and creates a new query, so setter changes made
        // between calls take effect.
        return buildQuery().getResultList();
    }

    @SuppressWarnings("unchecked")
    public <T> T getSingleResult() {
        // The cast to T is unchecked, so a type mismatch surfaces as ClassCastException only where
        // the caller uses the result.
        return (T)buildQuery().getSingleResult();
    }

}
