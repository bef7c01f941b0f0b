/*
 * Rewrites a JSONArray of criteria in place and returns that same array. The top-level entries
 * and, recursively, their children are each passed through modify, which trims the field name,
 * maps the condition, reduces id-bearing values to ids and sets the logical operator. For example,
 * {"field":" status ","condition":"=","value":{"id":3}} at index 1 ends up with field "status",
 * the condition key, value 3 and logical_operator "and".
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.rule.Operation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Normalises workflow condition criteria in place before they are parsed: trimmed field names,
 * conditions given by symbol ("=", "!=") turned into their keys, reference values given as
 * objects reduced to their ids, and a logical operator on every entry after the first.
 */
public class FieldFormRulesUtilForWF
{
	public static JSONArray getModifiedCriteria(JSONArray criteria)
	{
		if (criteria == null)
		{
			return null;
		}
		// Entries that are not JSONObjects are left untouched.
		for (int i = 0; i < criteria.length(); i++)
		{
			JSONObject crit = criteria.optJSONObject(i);
			if (crit != null)
			{
				// The first top-level entry gets no default operator, but every later entry does.
				modify(crit, i > 0);
			}
		}
		return criteria;
	}

	private static void modify(JSONObject crit, boolean needsOperator)
	{
		if (crit.has("field"))
		{
			crit.put("field", crit.optString("field").trim());
		}
		// A condition that getValueForString does not recognise gives null and is left as given.
		Operation.Conditions cond = Operation.Conditions.getValueForString(crit.optString("condition", null));
		if (cond != null)
		{
			crit.put("condition", cond.getKey());
		}
		for (String key : new String[] { "value", "values" })
		{
			Object value = crit.opt(key);
			// Only an object that has an id is reduced; an object without one stays as it is.
			if (value instanceof JSONObject && ((JSONObject) value).has("id"))
			{
				crit.put(key, ((JSONObject) value).get("id"));
			}
			else if (value instanceof JSONArray)
			{
				JSONArray arr = (JSONArray) value;
				for (int j = 0; j < arr.length(); j++)
				{
					JSONObject o = arr.optJSONObject(j);
					if (o != null && o.has("id"))
					{
						// Array elements are replaced in place, and elements with no id keep their
						// position unchanged.
						arr.put(j, o.get("id"));
					}
				}
			}
		}
		// A default of "and" is added only where one is needed and missing; an operator that is
		// given is lower-cased instead, so "OR" becomes "or".
		if (needsOperator && !crit.has("logical_operator"))
		{
			crit.put("logical_operator", "and");
		}
		else if (crit.has("logical_operator"))
		{
			crit.put("logical_operator", crit.optString("logical_operator").toLowerCase());
		}
		JSONArray children = crit.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++)
		{
			JSONObject child = children.optJSONObject(i);
			if (child != null)
			{
				// Children always need an operator, including the first child of a group.
				modify(child, true);
			}
		}
	}
}
