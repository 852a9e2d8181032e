/*
 * Wraps a JPQL fragment as a Hibernate criteria predicate whose "${...}" placeholders are resolved
 * against a QueryHelper. "${}" becomes the root alias, "${name}" the alias of helper.join(name),
 * and "${?}" a parameter bound to the next value in order. The constructor runs one pass without a
 * rendering context, which only creates the joins and checks the braces. render runs the full pass
 * and writes the text Hibernate puts into the query.
 */
package bralabex.data.jpa.support;

import javax.persistence.TupleElement;

import org.hibernate.query.criteria.internal.CriteriaBuilderImpl;
import org.hibernate.query.criteria.internal.ParameterRegistry;
import org.hibernate.query.criteria.internal.compile.RenderingContext;
import org.hibernate.query.criteria.internal.predicate.AbstractSimplePredicate;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;

public class JpqlPredicateImpl extends AbstractSimplePredicate {

	private final QueryHelper<?, ?> helper;

	private final String jpql;

	private final Object[] parameterValues;

	//-	CONSTRUCTORS

	//---------------------------------------------------------------------------------------------------
	public JpqlPredicateImpl(QueryHelper<?, ?> helper, String jpql, Object ... parameterValues) {
		super((CriteriaBuilderImpl) helper.getBuilder());
		this.helper = helper;
		this.jpql = jpql;
		// A null varargs array is replaced by an empty one, so any "${?}" placeholder then fails
		// with an index error at render time.
		this.parameterValues = parameterValues == null ? ZCollectionUtils.EMPTY_OBJECT_ARRAY : parameterValues;
		// Runs before any rendering so joins exist on the helper early, and so a fragment missing
		// its closing brace fails at construction.
		resolvePlaceholders(null);
	}

	//-	PUBLIC METHODS

	//---------------------------------------------------------------------------------------------------
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + jpql + "]";
	}

	//-	PROTECTED METHODS - AbstractSimplePredicate

	//---------------------------------------------------------------------------------------------------
	@Override
	public String render(boolean isNegated, RenderingContext renderingContext) {
		String fragment = resolvePlaceholders(renderingContext);
		// The whole fragment is wrapped in parentheses so that negation covers every condition in
		// it, not just the first.
		return isNegated ? "not ( " + fragment + " )" : fragment;
	}

	//---------------------------------------------------------------------------------------------------
	@SuppressWarnings("rawtypes")
	@Override
	public void registerParameters(ParameterRegistry registry) {
		// parameter values are bound while rendering
	}

	//-	PRIVATE METHODS

	//---------------------------------------------------------------------------------------------------
	private String resolvePlaceholders(RenderingContext renderingContext) {
		int fromIndex = 0;
		int beginIndex = jpql.indexOf("${", fromIndex);
		if (beginIndex < 0) {
			return jpql;
		}
		// The output buffer exists only when rendering; the validation pass builds no text and
		// returns null.
		StringBuilder sb = renderingContext == null ? null : ZStringUtils.sb(jpql.length() + 10 + parameterValues.length * 8);
		String placeholder = null;
		int paramIndex = -1;
		Object paramValue = null;
		while (beginIndex >= 0) {
			if (renderingContext != null) {
				sb.append(jpql.substring(fromIndex, beginIndex));
			}
			beginIndex += "${".length();
			int endIndex = jpql.indexOf("}", beginIndex);
			if (endIndex < 0) {
				throw new IllegalArgumentException("no matching placeholder => " + jpql);
			}
			placeholder = jpql.substring(beginIndex, endIndex);
			// Values are used left to right, one per "${?}". With values (18, "X"), the first
			// "${?}" binds 18 and the second binds "X". Surplus values are ignored, and too few
			// raise an index error.
			if (placeholder.equals("?")) {
				if (renderingContext != null) {
					paramValue = parameterValues[++paramIndex];
					// Null values are rejected because the value's runtime class is passed as the
					// binding type; this check runs only when rendering.
					if (paramValue == null) {
						throw new IllegalArgumentException("parameterValues[" + paramIndex + "] is null, it is not acceptable");
					}
					sb.append(':').append(renderingContext.registerLiteralParameterBinding(paramValue, paramValue.getClass()));
				}
			} else {
				// join is also called in the validation pass, so each named join is requested at
				// least twice on the same helper.
				TupleElement<?> alias = placeholder.isEmpty() ? helper.getRoot() : helper.join(placeholder);
				if (renderingContext != null) {
					sb.append(alias.getAlias());
				}
			}
			// Scanning resumes just past the closing brace, so text between placeholders is copied
			// as is.
			fromIndex = endIndex + 1;
			beginIndex = jpql.indexOf("${", fromIndex);
		}
		if (renderingContext != null) {
			return sb.append(jpql.substring(fromIndex)).toString();
		}
		return null;
	}

}
