/*
 * Resolves a dotted field path against a record and returns what it finds. Each path part steps
 * into a JSONObject, or into every element of a JSONArray while collecting the results. A path
 * that reaches a plain value before its end yields null.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field reference in a criteria, named by its xpath ("status", "site.name", "udf_fields.udf_pick1").
 * Evaluates to the value found at that path in the record; a reference object ({id, name}) is
 * returned as is and compared by the operation on its id or name.
 */
public class Variable implements Expression
{
	private final String name;

	public Variable(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object evaluate(JSONObject record)
	{
		Object current = record;
		// For example, "site.name" on {"site":{"name":"HQ"}} yields "HQ". "tasks.status" on
		// {"tasks":[{"status":"Open"},{}]} yields ["Open"], skipping elements that lack the part.
		for (String part : name.split("\\."))
		{
			if (current instanceof JSONObject)
			{
				current = ((JSONObject) current).opt(part);
			}
			else if (current instanceof JSONArray)
			{
				// A path through a list collects the part from every element.
				JSONArray collected = new JSONArray();
				JSONArray arr = (JSONArray) current;
				for (int i = 0; i < arr.length(); i++)
				{
					Object item = arr.opt(i);
					if (item instanceof JSONObject && ((JSONObject) item).has(part))
					{
						collected.put(((JSONObject) item).opt(part));
					}
				}
				current = collected;
			}
			else
			{
				return null;
			}
		}
		// JSON null becomes Java null, so Operation treats the field as empty.
		return JSONObject.NULL.equals(current) ? null : current;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
