package bralabex.data.query;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.transform.ResultTransformer;

import bralabex.core.util.ZReflectionUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.data.jpa.support.AliasToLckMapResultTransformer;
import bralabex.data.util.ZDataUtils;

/**
 * template query executor
 *
 */
public class TemplateQueryExecutor {
    /**
     * Parameters, bindings and the transformer accumulate across calls and are never reset by
     * running a query, so one executor repeats its last settings on every execution.
     */
    private final TemplateQuery templateQuery;
    private final CommonDao dao;
    private final StatementResolver statementResolver;
    private Map<String, Object> templateBindings;
    private final Map<String, Object> parameterMap = new HashMap<>();
    private ResultTransformer resultTransformer;

    /**
     * temp query entity, it reject null entity
     *
     * @param queriesHolder
     * @param templateQuery
     * @param dao
     */
    public TemplateQueryExecutor(TemplateQueriesHolder queriesHolder, TemplateQuery templateQuery, CommonDao dao) {
        if (templateQuery == null) {
            throw new IllegalArgumentException("[query] is required");
        }
        if (dao == null) {
            throw new IllegalArgumentException("[dao] is required");
        }
        this.templateQuery = templateQuery;
        this.dao = dao;
        // A resolver exists only for templates with an fm tag; otherwise the raw statement is used
        // and template bindings have no effect.
        if (templateQuery.isFmTagSpecified()) {
            StatementResolver.initFmHelper(queriesHolder);
            this.statementResolver = new StatementResolver(templateQuery);
        } else {
            this.statementResolver = null;
        }
    }

    /**
     * set single parameter
     *
     * @param name
     * @param value
     * @return
     */
    public TemplateQueryExecutor parameter(String name, Object value) {
        parameterMap.put(name, value);
        return this;
    }

    /**
     * use readable, non-null properties as parameters, if the given value is {@link Map}, then all its elements would be added into parameter map.
     *
     * @param entityOrMap
     * @return
     */
    public TemplateQueryExecutor parameters(Object entityOrMap) {
        if (entityOrMap == null) {
            // A null argument clears every parameter collected so far rather than being ignored.
            parameterMap.clear();
        } else if (entityOrMap instanceof Map) {
            // Map entries are added over existing ones, so a repeated name takes the later value.
            parameterMap.putAll((Map<? extends String, ? extends Object>) entityOrMap);
        } else {
            for (PropertyDescriptor pd : ZReflectionUtils.getPropertyDescriptors(entityOrMap.getClass())) {
                if (pd.getReadMethod() == null) {
                    continue;
                }
                // copy except null/class value
                Object value = ZReflectionUtils.getPropertyValue(entityOrMap, pd);
                // Null values are not bound, and Class values are skipped because every bean
                // exposes getClass() as a "class" property.
                if (value == null || value instanceof Class) {
                    continue;
                }
                parameterMap.put(pd.getName(), value);
            }
        }
        return this;
    }

    /**
     * provide variable for template query
     *
     * @param name
     * @param value
     * @return
     */
    public TemplateQueryExecutor templateBinding(String name, Object value) {
        if (templateBindings == null) {
            templateBindings = new HashMap<>();
        }
        templateBindings.put(name, value);
        return this;
    }

    /**
     * provide bindings for template query
     *
     * @param templateBindings
     * @return
     */
    public TemplateQueryExecutor templateBindings(Map<String, Object> templateBindings) {
        // A null map clears the existing bindings but keeps the map instance.
        if (templateBindings == null) {
            if (this.templateBindings != null) {
                this.templateBindings.clear();
            }
        } else {
            if (this.templateBindings == null) {
                this.templateBindings = new HashMap<>();
            }
            this.templateBindings.putAll(templateBindings);
        }
        return this;
    }

    /**
     * use result transformer transform the result(only affect list result).
     *
     * @return
     */
    public TemplateQueryExecutor resultTransformer(ResultTransformer resultTransformer) {
        this.resultTransformer = resultTransformer;
        return this;
    }

    /**
     * fetch each row as Object[]: {element1,element2}
     *
     * @return
     */
    public TemplateQueryExecutor resultRowToArray() {
        // With no transformer, list rows come back in the query's raw row form.
        this.resultTransformer = null;
        return this;
    }

    /**
     * fetch each row as Map(aliasName1,value1)
     *
     * @return
     * @see #resultTransformer(ResultTransformer)
     */
    public TemplateQueryExecutor resultRowToMap() {
        this.resultTransformer = AliasToLckMapResultTransformer.INSTANCE;
        return this;
    }

    /**
     * fetch each row as an instance of the given entity class, populated by aliases
     *
     * @return
     * @see #resultTransformer(ResultTransformer)
     */
    public TemplateQueryExecutor resultRowToEntity(Class<?> entityClass) {
        resultTransformer = new AliasToBeanResultTransformer(entityClass);
        return this;
    }

    //
    // inner methods
    //
    private Query createQuery(boolean forListResult) {
        String statement = null;
        if (statementResolver != null) {
            // The resolver always receives a non-null map, even when no binding was ever set.
            statement = statementResolver.resolve(templateBindings != null ? templateBindings : Collections.<String, Object>emptyMap());
        } else {
            statement = templateQuery.getStatement();
        }
        Query query = templateQuery.getIsSql() ? dao.createSQLQuery(statement, parameterMap) : dao.createQuery(statement, parameterMap);
        // The transformer applies only to list results; single results and updates ignore it.
        if (forListResult && resultTransformer != null) {
            ZDataUtils.setResultTransformer(query, resultTransformer);
        }
        return query;
    }

    //
    // public methods
    //
    /**
     *
     * execute template query, return entity list
     *
     * @param <T>
     * @return
     */
    public <T> List<T> getList() {
        return createQuery(true).getResultList();
    }

    /**
     *
     * get list result, and return the first row,
     * would fail if result is empty.
     *
     * @param <T>
     * @return
     */
    public <T> T getFirstResultRow() {
        List<T> list = createQuery(true).getResultList();
        if (list.isEmpty()) {
            // An empty result fails here instead of returning null.
            throw new IllegalStateException("the qyery result is empty, can't fetch first row");
        }
        return list.get(0);
    }

    /**
     *
     * execute template query, return singe entity/object
     *
     * @param <T>
     * @return
     */
    public <T> T getSingleResult() {
        return (T) createQuery(false).getSingleResult();
    }

    /**
     * get long result
     *
     * @return
     */
    public long getLong() {
        // A null result raises NullPointerException, and a non-Number result fails with a cast
        // error.
        Number value = getSingleResult();
        return value.longValue();
    }

    /**
     * get {@link Number} result as {@link BigDecimal} result
     *
     * @return
     */
    public BigDecimal getDecimal() {
        Number value = getSingleResult();
        // Other Number types pass through double, so 7L becomes 7.0 with scale 1, and a long above
        // 2^53 can lose precision.
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.valueOf(value.doubleValue());
    }

    /**
     *
     * Update query
     *
     * @return
     */
    public int update() {
        return createQuery(false).executeUpdate();
    }

}
