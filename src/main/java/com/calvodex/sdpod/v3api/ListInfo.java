/*
 * Reads and writes list_info as a JSONObject subclass, so the object itself is what the response
 * renders under list_info. The getters apply defaults and limits, and setResult overwrites the
 * request values with what the read returned.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request: row_count, start_index (or page), sort_field/sort_order (or sort_fields),
 * search_criteria, search_fields, fields_required, filter_by, group_by. After the list is read it also holds
 * the response values (has_more_rows, total_count).
 */
public class ListInfo extends JSONObject {
	/**
	 * Used when row_count is absent.
	 */
	public static final int DEFAULT_ROW_COUNT = 10;
	public static final int MAX_ROW_COUNT = 100;

	public ListInfo() {
		super();
	}

	/**
	 * Copies the top-level keys of the given object; nested objects and arrays remain the same
	 * instances.
	 */
	public ListInfo(JSONObject listInfo) {
		super();
		if (listInfo != null) {
			for (String key : listInfo.keySet()) {
				put(key, listInfo.opt(key));
			}
		}
	}

	/** The list_info as plain JSON (the same object). */
	public JSONObject getListInfo() {
		return this;
	}

	public int getRowCount() {
		// For example, row_count 250 gives 100, and no row_count gives 10.
		return Math.min(optInt("row_count", DEFAULT_ROW_COUNT), MAX_ROW_COUNT);
	}

	public void setRowCount(int rowCount) {
		put("row_count", rowCount);
	}

	/** The 1-based index of the first row: start_index, or derived from page. */
	public int getStartIndex() {
		if (has("start_index")) {
			// start_index wins over page, and values below 1 become 1.
			return Math.max(1, optInt("start_index", 1));
		}
		if (has("page")) {
			// For example, page 3 with row_count 20 gives (3 - 1) * 20 + 1 = 41.
			return (Math.max(1, optInt("page", 1)) - 1) * getRowCount() + 1;
		}
		return 1;
	}

	public void setStartIndex(int startIndex) {
		put("start_index", startIndex);
	}

	public String getSortField() {
		return optString("sort_field", null);
	}

	public void setSortField(String field) {
		put("sort_field", field);
	}

	public String getSortOrder() {
		return optString("sort_order", "asc");
	}

	public boolean isAscending() {
		// Anything other than "desc" (in any case) sorts ascending, including a missing
		// sort_order.
		return !"desc".equalsIgnoreCase(getSortOrder());
	}

	public JSONArray getSortFields() {
		return optJSONArray("sort_fields");
	}

	/** The sort as one object {"sort_field":..,"sort_order":..}, or null when none is given. */
	public JSONObject getSortJSON() {
		// Only sort_field is checked, so sort_fields alone gives null here.
		if (getSortField() == null) {
			return null;
		}
		return new JSONObject().put("sort_field", getSortField()).put("sort_order", getSortOrder());
	}

	/** The names in fields_required, or null when the request asked for none. */
	public List<String> getRequiredFields() {
		JSONArray arr = optJSONArray("fields_required");
		if (arr == null) {
			return null;
		}
		List<String> list = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			list.add(arr.getString(i));
		}
		return list;
	}

	public void setFieldsRequired(List<String> fields) {
		if (fields == null) {
			remove("fields_required");
		} else {
			put("fields_required", new JSONArray(fields));
		}
	}

	public Object getFilterBy() {
		return opt("filter_by");
	}

	public JSONArray getGroupByFields() {
		Object g = opt("group_by");
		if (g instanceof JSONArray) {
			return (JSONArray) g;
		}
		// A single group_by value is wrapped in a one-element array, so callers always get an
		// array or null.
		return g == null ? null : new JSONArray().put(g);
	}

	/** search_criteria (one object or an array of criteria objects) as a rule, or null when there is none. */
	public Rule getSearchRule() throws Exception {
		Object sc = opt("search_criteria");
		// An empty array counts as no criteria.
		if (sc instanceof JSONArray && ((JSONArray) sc).length() > 0) {
			return new Rule.Builder().withExpression(RuleParser.fromJSONArray((JSONArray) sc)).build();
		}
		if (sc instanceof JSONObject) {
			return new Rule.Builder().withExpression(RuleParser.fromJSONObject((JSONObject) sc)).build();
		}
		return null;
	}

	/** search_fields {"field":"value",...} : a contains-match per field, or null. */
	public JSONObject getSearchFields() {
		return optJSONObject("search_fields");
	}

	public boolean isTotalCountNeeded() {
		return optBoolean("get_total_count", false);
	}

	/** Records the response values of the list read. */
	public void setResult(int rowsReturned, boolean hasMoreRows, Integer totalCount) {
		// Overwrites the requested row_count with the number of rows returned, so getRowCount
		// reports that number afterwards; read the requested count before calling this.
		put("row_count", rowsReturned);
		put("has_more_rows", hasMoreRows);
		// Without a total, any earlier total_count is kept.
		if (totalCount != null) {
			put("total_count", totalCount);
		}
	}
}
