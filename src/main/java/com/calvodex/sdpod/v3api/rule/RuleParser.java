/*
 * Turns criteria JSON into an Operation tree, and builds criteria JSON from comparator codes.
 * parse recurses through arrays, objects and their children, turns each object with a field into a
 * condition via leaf, and folds the results left to right with join. When a validator is given,
 * each condition's field and condition are checked as it is parsed. A failed check throws
 * SDPAPIException 4001 naming the field. getCriteriaObject and combine build the JSON that parse
 * reads.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads v3 criteria JSON into expressions. A criteria object is
 * {"field": xpath, "condition": key, "value"|"values": ..., "logical_operator": "and"|"or",
 * "children": [criteria...]}; a criteria array lists such objects. Each child and each later
 * array entry is joined to what precedes it, left to right, by its own logical_operator.
 */
public class RuleParser
{
	private static final Logger LOGGER = Logger.getLogger(RuleParser.class.getName());

	/** Persistence comparator codes (0 equal, 1 not equal, ... 15 not between) to condition keys. */
	private static final Operation.Conditions[] COMPARATORS = { Operation.Conditions.IS, Operation.Conditions.ISNOT,
			Operation.Conditions.LIKE, Operation.Conditions.NOTLIKE, Operation.Conditions.GTE, Operation.Conditions.GT,
			Operation.Conditions.LTE, Operation.Conditions.LT, Operation.Conditions.IS, Operation.Conditions.ISNOT,
			Operation.Conditions.SW, Operation.Conditions.EW, Operation.Conditions.LIKE, Operation.Conditions.NOTLIKE,
			Operation.Conditions.BETWEEN, Operation.Conditions.NOTBETWEEN };

	/** A criteria object for one field; a value array goes under "values". */
	public static JSONObject getCriteriaObject(String field, Object value, int comparator)
	{
		// Codes outside 0..15 are rejected rather than mapped; for example, code 10 gives "starts
		// with", and code 8 gives "is" again.
		if (comparator < 0 || comparator >= COMPARATORS.length)
		{
			throw new IllegalArgumentException("Unknown comparator " + comparator);
		}
		JSONObject crit = new JSONObject();
		crit.put("field", field);
		crit.put("condition", COMPARATORS[comparator].getKey());
		// Both JSONArray and Java arrays go under "values". For example, comparator 14 with {1,10}
		// gives "condition":"between" and "values":[1,10].
		if (value instanceof JSONArray || value instanceof Object[])
		{
			crit.put("values", value instanceof JSONArray ? value : new JSONArray((Object[]) value));
		}
		else
		{
			// A null value is stored as JSON null, so the "value" key is still present.
			crit.put("value", value == null ? JSONObject.NULL : value);
		}
		return crit;
	}

	/** Appends another criteria to base's children, joined by the given operator. Returns base. */
	public static JSONObject combine(JSONObject base, JSONObject other, String logicalOperator)
	{
		JSONArray children = base.optJSONArray("children");
		if (children == null)
		{
			children = new JSONArray();
			base.put("children", children);
		}
		// The operator is stored on the appended child, because parse reads each child's own
		// logical_operator when joining it to what precedes it.
		other.put("logical_operator", logicalOperator.toLowerCase());
		children.put(other);
		return base;
	}

	public static Expression fromJSONObject(JSONObject criteria) throws Exception
	{
		return parse(criteria, null);
	}

	public static Expression fromJSONArray(JSONArray criteria) throws Exception
	{
		return parse(criteria, null);
	}

	/** Parses a criteria object or array into a rule, checking each condition with the validator. */
	public static Rule getRule(Object criteria, RuleValidator validator) throws Exception
	{
		// Criteria that parse to null give a rule that matches every record.
		return new Rule.Builder().withExpression(parse(criteria, validator)).build();
	}

	private static Expression parse(Object criteria, RuleValidator validator) throws Exception
	{
		if (criteria instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) criteria;
			Expression result = null;
			// The first entry's logical_operator is ignored, since join returns that entry alone.
			// For example, [A, B with "or", C with none] yields ((A or B) and C).
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject item = arr.getJSONObject(i);
				result = join(result, parse(item, validator), item.optString("logical_operator", "and"));
			}
			return result;
		}
		// Anything other than an object or an array, including null, fails with 4001 on
		// search_criteria.
		if (!(criteria instanceof JSONObject))
		{
			throw new SDPAPIException(4001, "search_criteria");
		}
		JSONObject obj = (JSONObject) criteria;
		// An object without a field acts only as a group of its children; with neither a field nor
		// children it yields null.
		Expression result = obj.has("field") ? leaf(obj, validator) : null;
		JSONArray children = obj.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++)
		{
			JSONObject child = children.getJSONObject(i);
			result = join(result, parse(child, validator), child.optString("logical_operator", "and"));
		}
		return result;
	}

	private static Expression join(Expression left, Expression right, String logicalOperator) throws Exception
	{
		// A null side means there is nothing to join yet, so the other side is returned and the
		// operator is not checked.
		if (left == null || right == null)
		{
			return left == null ? right : left;
		}
		Operation.Conditions op = Operation.Conditions.getValueForString(logicalOperator);
		// Only and/or (or && and ||) may join two expressions; any other value, including a
		// comparison key, fails with 4001.
		if (op != Operation.Conditions.AND && op != Operation.Conditions.OR)
		{
			throw new SDPAPIException(4001, "logical_operator");
		}
		return new Operation(left, op, right);
	}

	private static Expression leaf(JSONObject obj, RuleValidator validator) throws Exception
	{
		String field = obj.optString("field", "").trim();
		// A missing condition reads as the text "null", which matches no condition and so fails
		// below.
		Operation.Conditions cond = Operation.Conditions.getValueForString(String.valueOf(obj.opt("condition")));
		if (field.isEmpty())
		{
			throw new SDPAPIException(4001, "field");
		}
		if (cond == null || cond == Operation.Conditions.AND || cond == Operation.Conditions.OR)
		{
			throw new SDPAPIException(4001, "condition");
		}
		// "values" wins over "value" when both are given; a missing value becomes a Literal of
		// null.
		Object value = obj.has("values") ? obj.opt("values") : obj.opt("value");
		Variable variable = new Variable(field);
		Operation op = new Operation(variable, cond, new Literal(value));
		if (validator != null)
		{
			// Validation runs per condition during parsing, so the first invalid condition stops
			// the whole parse.
			if (!validator.isVariableValid(variable))
			{
				LOGGER.info("Criteria field not valid: " + field);
				throw new SDPAPIException(4001, field);
			}
			if (!validator.isOperatorValid(variable, op))
			{
				LOGGER.info("Criteria condition not valid for " + field + ": " + cond.getKey());
				throw new SDPAPIException(4001, field);
			}
		}
		return op;
	}
}
