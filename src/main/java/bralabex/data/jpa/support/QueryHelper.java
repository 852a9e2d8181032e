/*
 * Wraps a JPA criteria query and its root entity, and caches every join under its dotted path from
 * the root, so each association is joined once and reused when later paths, orders and subqueries
 * are built. Resolving a path such as "a.b.c" joins "a", then "a.b", and reads "c" from the last
 * join. Predicate builders, orders and subqueries are collections on the same helper, created on
 * first use. The public constructor calls init to add the root. A subclass that uses the no-arg
 * constructor must set the builder, query and entity class and then call init before any other
 * method, since root is null until then.
 */
package bralabex.data.jpa.support;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.AbstractQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.hibernate.query.criteria.internal.path.PluralAttributePath;
import org.hibernate.query.criteria.internal.path.SingularAttributeJoin;
import org.springframework.data.mapping.PropertyPath;
import org.springframework.util.Assert;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.support.OneToManyInfo;

/**
 * provides some handy method to build query
 * QRoot: the root generic type
 * QResult: the result generic type
 */
public class QueryHelper<QRoot, QResult> {
    protected CriteriaBuilder criteriaBuilder;
    protected AbstractQuery<QResult> abstractQuery;
    protected Root<QRoot> root;
    /**
     * Keys are full dotted paths from the root, such as "a" or "a.b", and values are the joins
     * created for them. getPropertyOfJoin also searches this map in reverse.
     */
    protected Map<String, Join<?, ?>> joinMap;
    protected PredicateBuilderList predicateBuilders;
    protected List<Order> orders;
    /**
     * Stays null until getSubqueryMap first creates it. Keys are caller-supplied, or
     * "exists_subquery_" plus a path for one-to-many exists subqueries.
     */
    protected Map<String, SubqueryHelper<?, ?>> subqueryMap;
    protected Class<QRoot> rootEntityClass;

    /**
     * Leaves every field null; the caller must fill them and run init.
     */
    protected QueryHelper() {

    }

    public QueryHelper(CriteriaBuilder criteriaBuilder, AbstractQuery<QResult> abstractQuery, Class<QRoot> rootEntityClass) {
        this.criteriaBuilder = criteriaBuilder;
        this.abstractQuery = abstractQuery;
        this.rootEntityClass = rootEntityClass;
        // Must run after the fields above are set, because init calls
        // abstractQuery.from(rootEntityClass).
        init();
    }

    public Class<QRoot> getRootEntityClass() {
        return rootEntityClass;
    }

    public String[] getJoinedPaths() {
        // Paths come back in the trie's key order, not in the order they were joined.
        return joinMap.isEmpty() ? ZStringUtils.EMPTY_STRING_ARRAY : joinMap.keySet().toArray(new String[joinMap.size()]);
    }

    /**
     * Each call adds a new root to the query and drops the cached joins, predicate builders and
     * subqueries; orders are kept.
     */
    protected void init() {
        this.root = abstractQuery.from(rootEntityClass);
        this.joinMap = new PatriciaTrie<>();
        this.predicateBuilders = null;
        this.subqueryMap = null;
    }

    /**
     * Reverse lookup by reference identity, so the cost grows with the number of joins. It throws
     * if the join was not created through this helper.
     */
    protected String getPropertyOfJoin(Join<?, ?> existentJoin) {
        for (Map.Entry<String, Join<?, ?>> entry : joinMap.entrySet()) {
            if (entry.getValue() == existentJoin) {
                return entry.getKey();
            }
        }
        throw new IllegalArgumentException(getClass().getSimpleName() + " does not contain the given join");
    }

    public Join<?, ?> getJoin(String propertyPath) {
        return getJoin(propertyPath, true);
    }

    public Join<?, ?> getJoin(String propertyPath, boolean throwIfNotFound) {
        Assert.hasLength(propertyPath, "[propertyPath] is required");
        Join<?, ?> join = joinMap.get(propertyPath);
        if (join == null && throwIfNotFound) {
            throw new IllegalArgumentException("No join with path : " + propertyPath);
        }
        return join;
    }

    public Join<?, ?> join(String propertyPath) {
        return join(propertyPath, false);
    }

    /**
     * @param propertyPath joined property path
     * @param fetch        use JOIN FETCH
     */
    public Join<?, ?> join(String propertyPath, boolean fetch) {
        return join(root, propertyPath, fetch);
    }

    public Join<?, ?> fetchJoin(String propertyPath) {
        return join(root, propertyPath, true);
    }

    public Join<?, ?> joinToExistent(From<?, ?> existent, String propertyPath, boolean fetch) {
        return join(existent, propertyPath, fetch);
    }

    /**
     * Splits the path on dots and joins each segment from the previous result. From the root,
     * "a.b" joins "a" and then "a.b", reusing any cached join. Every failure, including a failed
     * cast, is rethrown with the path and the source type.
     */
    protected Join<?, ?> join(From<?, ?> from, String propertyPath, boolean fetch) {
        Assert.hasLength(propertyPath, "[propertyPath] is required");
        Object result = from;
        try {
            for (String path : ZStringUtils.split(propertyPath, ".")) {
                result = joinSingleProperty((From<?, ?>) result, path, fetch);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("failed to join '%s' from %s", propertyPath, from.getJavaType()), e);
        }
        return (Join<?, ?>) result;
    }

    protected Join<?, ?> joinSingleProperty(From<?, ?> from, String singlePropertyToJoin, boolean fetch) {
        // The root has no path prefix. Any other From must be a join held in joinMap, or
        // getPropertyOfJoin throws.
        String fromPropertyPath = from == root ? null : getPropertyOfJoin((Join<?, ?>) from);
        return joinSingleProperty(from, fromPropertyPath, singlePropertyToJoin, fetch);
    }

    /**
     * @param singlePropertyToJoin the property of the given {@code from} to join
     * @param fetch                use join fetch
     */
    protected Join<?, ?> joinSingleProperty(From<?, ?> from, String fromPropertyPath, String singlePropertyToJoin, boolean fetch) {
        if (singlePropertyToJoin.contains(".")) {
            throw new IllegalArgumentException("The given property to join cannot contain '.'");
        }
        String fullPath = appendToPropertyPath(fromPropertyPath, singlePropertyToJoin);
        Join<?, ?> nextJoin = joinMap.get(fullPath);
        // A cached join is returned even when its fetch mode differs from the one requested now.
        if (nextJoin != null) {
            return nextJoin;
        }
        // using left join
        JoinType joinType = JoinType.LEFT;
        if (fetch) {
            // From.fetch returns a Fetch, so this cast only succeeds when the provider's fetch
            // object is also a Join.
            nextJoin = (Join<?, ?>) from.fetch(singlePropertyToJoin, joinType);
        } else {
            nextJoin = from.join(singlePropertyToJoin, joinType);
        }
        // Stored under the full path, so a later lookup of the same path, from the root or from
        // this join, finds it.
        joinMap.put(fullPath, nextJoin);
        return nextJoin;
    }

    protected static String appendToPropertyPath(String fromPropertyPath, String property) {
        // For example, (null, "b") gives "b" and ("a", "b") gives "a.b".
        return ZStringUtils.notEmpty(fromPropertyPath) ? fromPropertyPath + "." + property : property;
    }

    public Path<?> getPath(String propertyPath) {
        Assert.notNull(propertyPath, "[propertyPath] is requried");
        if (propertyPath.isEmpty()) {
            // return root if given property is empty
            return root;
        } else {
            boolean fetchJoin = false;
            Object[] result = getJoinPathAndLastProperty(propertyPath, fetchJoin);
            Path<?> lastPath = (Path<?>) result[0];
            String lastProperty = (String) result[1];
            try {
                Path<?> path = lastPath.get(lastProperty);
                // A collection attribute or an entity association at the end of the path becomes a
                // non-fetch join, cached like any other. lastPath is always the root or a join
                // here, so the cast to From holds.
                if (path instanceof PluralAttributePath || path instanceof SingularAttributeJoin) {
                    return joinToExistent((From<?, ?>) lastPath, lastProperty, fetchJoin);
                }
                return path;
            } catch (Exception e) {
                throw new IllegalArgumentException("can not get path [" + propertyPath + "] from : " + rootEntityClass.getName(), e);
            }
        }
    }

    public <T> Path<T> getPath(String propertyPath, Class<T> fieldClass) {
        Path<?> path = getPath(propertyPath);
        // The cast is unchecked; fieldClass is not compared with the path's Java type.
        return (Path<T>) path;
    }

    /**
     * @return an array with {@code Path<?>} and {@code String}
     */
    protected Object[] getJoinPathAndLastProperty(String propertyPath, boolean fetchJoin) {
        Assert.hasLength(propertyPath, "[propertyPath] is required");
        Path<?> lastPath = null;
        String lastProperty = null;
        try {
            int lastDotIndex = propertyPath.lastIndexOf(".");
            if (lastDotIndex < 0) {
                // we do not have routes
                lastProperty = propertyPath;
                lastPath = this.root;
            } else if (lastDotIndex == propertyPath.length() - 1) {
                // Rejects paths like "a."; the catch below adds the message.
                throw new IllegalArgumentException();
            } else {
                lastProperty = propertyPath.substring(lastDotIndex + 1);
                lastPath = getJoin(propertyPath.substring(0, lastDotIndex), false);
                if (lastPath == null) {
                    Path<?> currentFrom = root;
                    // PropertyPath.from checks the whole path against the entity model. The loop
                    // stops while a next segment still exists, so the last segment is never
                    // joined. For "a.b.c" it visits "a" and "a.b" and leaves currentFrom at the
                    // join of "a.b".
                    PropertyPath pp = PropertyPath.from(propertyPath, rootEntityClass);
                    String currentPath = null;
                    while (pp.hasNext()) {
                        if (currentPath == null) {
                            currentPath = pp.getSegment();
                        } else {
                            currentPath += ("." + pp.getSegment());
                        }
                        Join<?, ?> nextJoin = getJoin(currentPath, false);
                        if (nextJoin == null) {
                            if (!fetchJoin) {
                                // determine if my parent has fetch
                                From<?, ?> parent = currentFrom instanceof Join<?, ?> ? ((Join<?, ?>) currentFrom).getParent() : null;
                                if (parent != null) {
                                    if (ZCollectionUtils.notEmpty(parent.getFetches())) {
                                        fetchJoin = true;
                                    }
                                }
                            }
                            // The three-argument overload recovers currentFrom's path again
                            // through getPropertyOfJoin before it appends the segment.
                            nextJoin = joinSingleProperty((From<?, ?>) currentFrom, pp.getSegment(), fetchJoin);
                        }
                        currentFrom = nextJoin;
                        pp = pp.next();
                    }
                    lastPath = currentFrom;
                }
            }
        } catch (Exception e) {
            // Any failure, including invalid properties reported by PropertyPath, is rethrown with
            // the path and the root entity.
            throw new IllegalArgumentException("cannot resolve path [" + propertyPath + "] from : " + rootEntityClass.getName(), e);
        }
        return new Object[]{lastPath, lastProperty};
    }

    public Order newOrder(String propertyPath, boolean asc) {
        Path<?> path = getPath(propertyPath);
        return asc ? criteriaBuilder.asc(path) : criteriaBuilder.desc(path);
    }

    public Order newOrder(String propertyWithOrder) {
        Assert.hasLength(propertyWithOrder, "[propertyWithOrder] is required");

        // Expects "property@asc" or "property@desc" with a case-insensitive suffix. For example,
        // "name@DESC" yields a descending order on name, while "name" with no suffix throws.
        String[] parts = ZStringUtils.split(propertyWithOrder, "@", 2);
        switch (parts.length > 1 ? parts[1].toLowerCase() : "") {
            case "asc": {
                return newOrder(parts[0], true);
            }
            case "desc": {
                return newOrder(parts[0], false);
            }
            default:
                throw new IllegalArgumentException("invalid order string : " + propertyWithOrder);
        }
    }

    public CriteriaBuilder getBuilder() {
        return criteriaBuilder;
    }

    public AbstractQuery<QResult> getAbstractQuery() {
        return abstractQuery;
    }

    public Root<QRoot> getRoot() {
        return root;
    }

    public boolean hasSubquery() {
        // True only when the map has been created and holds at least one subquery.
        if (subqueryMap != null && subqueryMap.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the map on first call; existsSubquery, subquery and the one-to-many methods register
     * helpers through it.
     */
    public final Map<String, SubqueryHelper<?, ?>> getSubqueryMap() {
        if (subqueryMap == null) {
            this.subqueryMap = new PatriciaTrie<>();
        }
        return subqueryMap;
    }

    public PredicateBuilderList getPredicateBuilders() {
        if (predicateBuilders == null) {
            predicateBuilders = new PredicateBuilderList();
        }
        return predicateBuilders;
    }

    public Predicate junctPredicates(Predicate.BooleanOperator booleanOperator) {
        // Passes the field directly, not getPredicateBuilders(), so this call never creates the
        // list.
        return PredicateBuilder.junctBuild(this, booleanOperator, predicateBuilders);
    }

    public List<Order> getOrders() {
        // Created on first call; the list is kept across init.
        if (orders == null) {
            orders = new LinkedList<>();
        }
        return orders;
    }

    protected <R> Subquery<R> jSubquery(Class<R> resultClass) {
        // The subquery belongs to this helper's query, so it can refer to the outer root and
        // joins.
        return getAbstractQuery().subquery(resultClass);
    }

    public <SubQRoot> ExistsSubqueryHelper<SubQRoot> existsSubquery(String subqueryKey, Class<SubQRoot> subRootClass) {
        Assert.notNull(subqueryKey, "[subqueryKey] is required");
        Subquery<String> subquery = jSubquery(String.class);
        // The subquery selects String. A helper already stored under the same key is replaced.
        ExistsSubqueryHelper<SubQRoot> subqueryHelper = new ExistsSubqueryHelper<>(this, subqueryKey, subquery, subRootClass);
        getSubqueryMap().put(subqueryKey, subqueryHelper);
        return subqueryHelper;
    }

    public <SubQRoot, SubQResult> SimpleSubqueryHelper<SubQRoot, SubQResult> subquery(String subqueryKey, Class<SubQRoot> subRootClass, Class<SubQResult> subResultClass) {
        // Registered under subqueryKey, replacing any earlier helper that used the same key.
        SimpleSubqueryHelper<SubQRoot, SubQResult> subqueryHelper = new SimpleSubqueryHelper<>(this, subqueryKey, jSubquery(subResultClass), subRootClass, subResultClass);
        getSubqueryMap().put(subqueryKey, subqueryHelper);
        return subqueryHelper;
    }

    public ExistsSubqueryHelper<?> oneToManyExistsSubquery(String oneToManyPropertyPath) {
        return oneToManyExistsSubquery(oneToManyPropertyPath, null);
    }

    public ExistsSubqueryHelper<?> oneToManyExistsSubquery(String oneToManyPropertyPath, Boolean isDeletedFilterEnabled) {
        Assert.hasText(oneToManyPropertyPath, "[oneToManyPropertyPath] is required");
        String subqueryKey = "exists_subquery_" + oneToManyPropertyPath;
        // Looks for an existing helper first, so repeated calls for one path share one subquery.
        // isDeletedFilterEnabled only takes effect on the call that creates it.
        SubqueryHelper<?, String> subqueryHelper = (SubqueryHelper<?, String>) getSubqueryMap().get(subqueryKey);
        if (subqueryHelper == null) {
            subqueryHelper = createOneToManyExistsSubquery(subqueryKey, oneToManyPropertyPath, isDeletedFilterEnabled);
        }
        return (ExistsSubqueryHelper<?>) subqueryHelper;
    }

    protected ExistsSubqueryHelper<?> createOneToManyExistsSubquery(String subqueryKey, String oneToManyPropertyPath, Boolean isDeletedFilterEnabled) {
        // if we got here, we need to create the subquery
        OneToManyInfo info = OneToManyInfo.getInfo(rootEntityClass, oneToManyPropertyPath);
        Subquery<String> subquery = jSubquery(String.class);
        ExistsSubqueryHelper<?> subqueryHelper = new ExistsSubqueryHelper<>(this, subqueryKey, subquery, info, isDeletedFilterEnabled);
        getSubqueryMap().put(subqueryKey, subqueryHelper);
        return subqueryHelper;
    }
}
