/*
 * Wraps the root expression of a parsed criteria. The Builder and-joins every expression it is
 * given into one tree. evaluate runs that tree on a record, and getExpressions walks it to list
 * the non-logical nodes left to right.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A parsed criteria: one expression tree. getExpressions() lists its conditions (the leaves under
 * the and/or joins) in order; evaluate() tells whether a record meets the criteria.
 */
public class Rule
{
	private final Expression expression;

	private Rule(Expression expression)
	{
		this.expression = expression;
	}

	public Expression getExpression()
	{
		return expression;
	}

	public List<Expression> getExpressions()
	{
		List<Expression> leaves = new ArrayList<Expression>();
		collect(expression, leaves);
		return leaves;
	}

	private static void collect(Expression exp, List<Expression> leaves)
	{
		// Only AND and OR nodes are descended, and null subtrees are skipped. Any other node is a
		// leaf, even when its operands are themselves operations.
		if (exp instanceof Operation && ((Operation) exp).isLogical())
		{
			collect(((Operation) exp).getLeftOperand(), leaves);
			collect(((Operation) exp).getRightOperand(), leaves);
		}
		else if (exp != null)
		{
			leaves.add(exp);
		}
	}

	/** An empty rule matches every record. */
	public boolean evaluate(JSONObject record)
	{
		// A null or non-Boolean result counts as not matching.
		return expression == null || Boolean.TRUE.equals(expression.evaluate(record));
	}

	@Override
	public String toString()
	{
		return String.valueOf(expression);
	}

	public static class Builder
	{
		private Expression expression;

		/** Further expressions are and-ed to the ones given before. */
		public Builder withExpression(Expression exp)
		{
			// For example, giving A, then B, then C builds ((A and B) and C).
			expression = (expression == null) ? exp : new Operation(expression, Operation.Conditions.AND, exp);
			return this;
		}

		public Rule build()
		{
			return new Rule(expression);
		}
	}
}
