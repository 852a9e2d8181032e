/*
 * A Hibernate SQLFunction that joins its two already rendered argument strings with an infix
 * bitwise AND inside parentheses, and reports a LONG result whatever the argument types.
 */
package bralabex.data.jpa.dialect.support;

import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * BITAND(a, b): the bitwise AND of two numbers, rendered as (a &amp; b).
 */
public class MySQLBitAndSQLFunction implements SQLFunction {

	@Override
	public boolean hasArguments() {
		return true;
	}

	@Override
	public boolean hasParenthesesIfNoArguments() {
		return true;
	}

	@Override
	public Type getReturnType(Type firstArgumentType, Mapping mapping) throws QueryException {
		return StandardBasicTypes.LONG;
	}

	@Override
	public String render(Type firstArgumentType, @SuppressWarnings("rawtypes") List arguments, SessionFactoryImplementor factory) throws QueryException {
		// Any other argument count, such as BITAND(a) or BITAND(a, b, c), fails when the query is
		// translated.
		if (arguments.size() != 2) {
			throw new QueryException("BITAND takes two arguments");
		}
		// The parentheses keep the result as one operand wherever it sits in the surrounding
		// expression, e.g. BITAND(flags, 4) renders as (flags & 4).
		return "(" + arguments.get(0) + " & " + arguments.get(1) + ")";
	}
}
