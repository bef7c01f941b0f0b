/*
 * Defines the node contract of a criteria tree and the literal node that holds a condition's
 * right-hand value. A Literal ignores the record and returns its value unchanged, so a single
 * value or a JSONArray reaches Operation exactly as it was parsed.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONObject;

/**
 * A node of a parsed criteria tree: a variable (field xpath), a literal value or an operation.
 * evaluate() computes the node's value against one record.
 */
public interface Expression
{
	Object evaluate(JSONObject record);
}

/** A literal right-hand value of a condition (a single value or a JSONArray of values). */
final class Literal implements Expression
{
	final Object value;

	Literal(Object value)
	{
		this.value = value;
	}

	public Object evaluate(JSONObject record)
	{
		return value;
	}

	/** A single value as is; a list as "[a,b]" (elements unquoted, no spaces). */
	@Override
	public String toString()
	{
		if (value instanceof org.json.JSONArray)
		{
			org.json.JSONArray arr = (org.json.JSONArray) value;
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < arr.length(); i++)
			{
				// For example, the values ["Open","Closed"] print as [Open,Closed], and a JSON
				// null element prints as null.
				sb.append(i > 0 ? "," : "").append(String.valueOf(arr.opt(i)));
			}
			return sb.append(']').toString();
		}
		return String.valueOf(value);
	}
}
