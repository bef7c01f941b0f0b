/*
 * Evaluates one node of a criteria tree against a record. AND and OR combine the Boolean results
 * of both children. Every other condition evaluates the left side (usually a Variable) and the
 * right side (usually a Literal), and spreads each into candidate values. The condition succeeds
 * when any pair passes the positive test. Negated conditions are the inverse of their positive
 * form, so a missing field satisfies "is not" and "not contains". Comparisons are numeric when
 * both sides parse as numbers and case-insensitive text otherwise.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A condition ("status is Open") or a logical join of two expressions ("... and ..."). Conditions
 * compare the left operand's value in a record with the right operand's value(s); a reference
 * value ({id, name}) matches on its id or name, a list value matches when any element does.
 */
public class Operation implements Expression
{
	public enum Conditions
	{
		IS("is", "=", "eq"), ISNOT("is not", "!=", "neq"), LIKE("contains", "like"), NOTLIKE("not contains", "not like"),
		SW("starts with", "sw"), EW("ends with", "ew"), GT("greater than", ">", "gt"), LT("lesser than", "<", "lt"),
		GTE("greater or equal", ">=", "gte"), LTE("lesser or equal", "<=", "lte"), BETWEEN("between"),
		NOTBETWEEN("not between"), AND("and", "&&"), OR("or", "||");

		private final String key;
		private final String[] aliases;

		Conditions(String key, String... aliases)
		{
			this.key = key;
			this.aliases = aliases;
		}

		public String getKey()
		{
			return key;
		}

		/** Looks a condition up by its key or one of its symbols, ignoring case; null when unknown. */
		public static Conditions getValueForString(String str)
		{
			if (str == null)
			{
				return null;
			}
			String s = str.trim();
			for (Conditions c : values())
			{
				// The key, the constant name and each alias are all accepted, so "is", "IS", "="
				// and "eq" all resolve to IS.
				if (c.key.equalsIgnoreCase(s) || c.name().equalsIgnoreCase(s))
				{
					return c;
				}
				for (String alias : c.aliases)
				{
					if (alias.equalsIgnoreCase(s))
					{
						return c;
					}
				}
			}
			return null;
		}

		/** The key, so that a condition put into a criteria JSON reads back as its key. */
		@Override
		public String toString()
		{
			return key;
		}
	}

	private final Expression leftOperand;
	private final Expression rightOperand;
	private final Conditions condition;

	public Operation(Expression leftOperand, Conditions condition, Expression rightOperand)
	{
		this.leftOperand = leftOperand;
		this.condition = condition;
		this.rightOperand = rightOperand;
	}

	public Expression getLeftOperand()
	{
		return leftOperand;
	}

	public Expression getRightOperand()
	{
		return rightOperand;
	}

	public Conditions getCondition()
	{
		return condition;
	}

	public String getSymbol()
	{
		return condition.getKey();
	}

	public boolean isLogical()
	{
		return condition == Conditions.AND || condition == Conditions.OR;
	}

	public Boolean evaluate(JSONObject record)
	{
		if (condition == Conditions.AND)
		{
			// Java's && and || short-circuit, so the right subtree is skipped once the left
			// decides; a child returning null or a non-Boolean counts as false.
			return truth(leftOperand.evaluate(record)) && truth(rightOperand.evaluate(record));
		}
		if (condition == Conditions.OR)
		{
			return truth(leftOperand.evaluate(record)) || truth(rightOperand.evaluate(record));
		}
		Object left = leftOperand.evaluate(record);
		// A condition without a right operand compares against null, which single() never matches.
		Object right = rightOperand == null ? null : rightOperand.evaluate(record);
		switch (condition)
		{
			case ISNOT:
				// Negations invert the positive test. For example, a record with no status
				// evaluates "status is not Open" to true, because "is" fails on an empty field.
				return !test(left, right, Conditions.IS);
			case NOTLIKE:
				return !test(left, right, Conditions.LIKE);
			case NOTBETWEEN:
				return !test(left, right, Conditions.BETWEEN);
			default:
				return test(left, right, condition);
		}
	}

	private static boolean truth(Object o)
	{
		return Boolean.TRUE.equals(o);
	}

	/** Positive test of a condition: any left candidate against any right value (BETWEEN takes the pair). */
	private static boolean test(Object left, Object right, Conditions cond)
	{
		List<Object> lefts = candidates(left);
		if (cond == Conditions.BETWEEN)
		{
			// BETWEEN needs a JSONArray of at least two bounds, and both bounds are inclusive. For
			// example, left 5 with [1,5] gives compare results 1 >= 0 and 0 <= 0, so it matches.
			// Non-numeric values or bounds never match.
			JSONArray range = right instanceof JSONArray ? (JSONArray) right : null;
			if (range == null || range.length() < 2)
			{
				return false;
			}
			for (Object l : lefts)
			{
				Integer lo = compare(l, range.opt(0));
				Integer hi = compare(l, range.opt(1));
				if (lo != null && hi != null && lo >= 0 && hi <= 0)
				{
					return true;
				}
			}
			return false;
		}
		List<Object> rights = new ArrayList<Object>();
		if (right instanceof JSONArray)
		{
			for (int i = 0; i < ((JSONArray) right).length(); i++)
			{
				rights.add(((JSONArray) right).opt(i));
			}
		}
		else
		{
			rights.add(right);
		}
		// With no left candidates only IS can succeed, and only when some right value is empty,
		// JSON null or the text "null".
		if (lefts.isEmpty())
		{
			// An empty field "is" null / empty.
			if (cond != Conditions.IS)
			{
				return false;
			}
			for (Object r : rights)
			{
				if (isEmpty(r))
				{
					return true;
				}
			}
			return false;
		}
		for (Object l : lefts)
		{
			for (Object r : rights)
			{
				if (r instanceof JSONObject)
				{
					// A reference given as {id} or {name} on the right side.
					JSONObject ro = (JSONObject) r;
					// A right-hand reference is reduced to its id when present, else its name,
					// before it is matched against the left candidates.
					r = ro.has("id") ? ro.opt("id") : ro.opt("name");
				}
				if (single(l, r, cond))
				{
					return true;
				}
			}
		}
		return false;
	}

	private static boolean single(Object l, Object r, Conditions cond)
	{
		// A null right value never matches, not even for IS, which is why empty fields are handled
		// before this point.
		if (r == null || JSONObject.NULL.equals(r))
		{
			return false;
		}
		String ls = String.valueOf(l).toLowerCase();
		String rs = String.valueOf(r).toLowerCase();
		switch (cond)
		{
			case IS:
			{
				Integer c = compare(l, r);
				// IS passes when both sides are numerically equal or their lowercase texts are
				// equal. For example, 5 and "5.0" match numerically, and "Open" and "open" match
				// as text.
				return (c != null && c == 0) || ls.equals(rs);
			}
			case LIKE:
				// LIKE, SW and EW compare lowercase text, so "High Priority" contains "high".
				return ls.contains(rs);
			case SW:
				return ls.startsWith(rs);
			case EW:
				return ls.endsWith(rs);
			case GT:
			case LT:
			case GTE:
			case LTE:
			{
				Integer c = compare(l, r);
				// Ordering needs both sides numeric; text that does not parse as a number gives
				// false for every ordering condition.
				if (c == null)
				{
					return false;
				}
				return cond == Conditions.GT ? c > 0 : cond == Conditions.LT ? c < 0 : cond == Conditions.GTE ? c >= 0 : c <= 0;
			}
			default:
				return false;
		}
	}

	/** Numeric comparison when both sides read as numbers (a date-time object by its "value"), else null. */
	private static Integer compare(Object l, Object r)
	{
		Double a = number(l);
		Double b = number(r);
		return (a == null || b == null) ? null : Integer.valueOf(Double.compare(a, b));
	}

	private static Double number(Object o)
	{
		// A date-time object is compared by its "value" entry; a JSONObject without one yields
		// null.
		if (o instanceof JSONObject)
		{
			o = ((JSONObject) o).opt("value");
		}
		if (o instanceof Number)
		{
			return ((Number) o).doubleValue();
		}
		// Booleans are excluded here, so true never compares as a number; "is" on a Boolean falls
		// back to text equality.
		if (o instanceof Boolean)
		{
			return null;
		}
		try
		{
			return o == null ? null : Double.valueOf(o.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static boolean isEmpty(Object o)
	{
		// The text "null", in any case, also counts as empty.
		return o == null || JSONObject.NULL.equals(o) || "".equals(o.toString().trim()) || "null".equalsIgnoreCase(o.toString());
	}

	/** The values a record value offers for matching: list elements, and a reference's id, name and value. */
	private static List<Object> candidates(Object value)
	{
		List<Object> out = new ArrayList<Object>();
		if (value instanceof JSONArray)
		{
			for (int i = 0; i < ((JSONArray) value).length(); i++)
			{
				// Nested arrays are flattened recursively into one candidate list.
				out.addAll(candidates(((JSONArray) value).opt(i)));
			}
		}
		else if (value instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) value;
			// A reference record offers each of its non-null id, name, value and email_id entries,
			// so "is" can match on any of them.
			for (String key : new String[] { "id", "name", "value", "email_id" })
			{
				if (obj.has(key) && !JSONObject.NULL.equals(obj.opt(key)))
				{
					out.add(obj.opt(key));
				}
			}
		}
		else if (!isEmpty(value))
		{
			out.add(value);
		}
		return out;
	}

	@Override
	public String toString()
	{
		// Prints fully parenthesised, for example (status is Open).
		return "(" + leftOperand + " " + condition.getKey() + " " + rightOperand + ")";
	}
}
