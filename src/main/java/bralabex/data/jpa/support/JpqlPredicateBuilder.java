/*
 * Holds a JPQL fragment with its parameter values and turns it into a criteria Predicate for a
 * given QueryHelper by handing both to JpqlPredicateImpl, which resolves the fragment's
 * placeholders. Because the fields are final and only read, shallowCopy returns this same
 * instance.
 */
package bralabex.data.jpa.support;

import javax.persistence.criteria.Predicate;

public class JpqlPredicateBuilder extends PredicateBuilder {

	private final String jpql;

	private final Object[] parameterValues;

	//-	CONSTRUCTORS

	//---------------------------------------------------------------------------------------------------
	public JpqlPredicateBuilder(String jpql, Object ... parameterValues) {
		this.jpql = jpql;
		this.parameterValues = parameterValues;
	}

	//-	PUBLIC METHODS

	//---------------------------------------------------------------------------------------------------
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + jpql + "]";
	}

	//-	INTERFACE - PredicateBuilder

	//---------------------------------------------------------------------------------------------------
	@Override
	public Predicate build(QueryHelper<?, ?> helper) {
		// A new predicate is made on each call, so each query helper gets its own joins and
		// parameter bindings.
		return new JpqlPredicateImpl(helper, jpql, parameterValues);
	}

	//---------------------------------------------------------------------------------------------------
	@Override
	public PredicateBuilder shallowCopy(QueryHelper<?, ?> queryHelper) {
		return this;
	}

}
