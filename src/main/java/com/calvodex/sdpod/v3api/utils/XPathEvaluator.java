/*
 * Splits a record xpath on dots outside brackets into items, each holding a name and an optional
 * equality criteria object. parseXPath tracks bracket depth while scanning and hands each segment
 * to parseSegment. parseSegment validates the segment and builds {field, condition "is", value},
 * and toString renders an item back as name[field=value].
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Parses record xpaths such as "cabs[12].members" or "approvers[status=pending].user" into
 * items: each a name and, when bracketed, a search criteria ({field, condition "is", value};
 * a bare bracket value matches the id).
 */
public class XPathEvaluator
{
	public static class XPathItem
	{
		public final String name;
		public final JSONObject searchCriteria;

		public XPathItem(String name, JSONObject searchCriteria)
		{
			this.name = name;
			this.searchCriteria = searchCriteria;
		}

		@Override
		public String toString()
		{
			return searchCriteria == null ? name : name + "[" + searchCriteria.optString("field") + "=" + searchCriteria.optString("value") + "]";
		}
	}

	public static XPathItem[] parseXPath(String xpath)
	{
		if (xpath == null || xpath.trim().isEmpty())
		{
			throw new IllegalArgumentException("Empty xpath");
		}
		List<XPathItem> items = new ArrayList<XPathItem>();
		StringBuilder segment = new StringBuilder();
		int depth = 0;
		// Dots inside brackets don't split, so "approvers[name=a.b].user" gives
		// "approvers[name=a.b]" and "user"; the bracket characters stay in the segment for
		// parseSegment.
		for (char c : xpath.trim().toCharArray())
		{
			if (c == '[')
			{
				depth++;
			}
			else if (c == ']')
			{
				depth--;
			}
			if (c == '.' && depth == 0)
			{
				items.add(parseSegment(segment.toString(), xpath));
				segment.setLength(0);
			}
			else
			{
				segment.append(c);
			}
		}
		// Only the final depth is checked, so "a[b" throws here, and so does "a]".
		if (depth != 0)
		{
			throw new IllegalArgumentException("Unbalanced brackets in xpath " + xpath);
		}
		// The last segment has no trailing dot, so it is added after the loop; a trailing dot
		// leaves an empty segment, which parseSegment rejects.
		items.add(parseSegment(segment.toString(), xpath));
		return items.toArray(new XPathItem[0]);
	}

	private static XPathItem parseSegment(String segment, String xpath)
	{
		String s = segment.trim();
		int open = s.indexOf('[');
		// Empty segments (as from "a..b") and segments that start with "[" have no name and are
		// rejected.
		if (s.isEmpty() || open == 0)
		{
			throw new IllegalArgumentException("Invalid xpath " + xpath);
		}
		if (open < 0)
		{
			return new XPathItem(s, null);
		}
		if (!s.endsWith("]"))
		{
			throw new IllegalArgumentException("Invalid xpath " + xpath);
		}
		// Everything between the first "[" and the final "]" is the condition, e.g.
		// "status=pending" from "approvers[status=pending]".
		String inner = s.substring(open + 1, s.length() - 1).trim();
		int eq = inner.indexOf('=');
		// Split at the first "=": "status=pending" gives field "status" and value "pending", while
		// a bare "12" gives field "id" and value "12". The value always stays a string.
		String field = eq < 0 ? "id" : inner.substring(0, eq).trim();
		String value = eq < 0 ? inner : inner.substring(eq + 1).trim();
		JSONObject crit = new JSONObject().put("field", field).put("condition", "is").put("value", value);
		return new XPathItem(s.substring(0, open).trim(), crit);
	}
}
