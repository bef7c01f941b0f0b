/*
 * Offers helpers over request templates in their v3 JSON form. getLayoutIndex finds where a named
 * layout sits in a template's layouts array, so callers can read or replace that element. The
 * lazily created instance keeps no state.
 */
package com.calvodex.servicedesk.template.request_templates;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for request templates in their v3 API form.
 */
public class RequestTemplateAPIHandler {
	private static RequestTemplateAPIHandler instance = null;

	public static synchronized RequestTemplateAPIHandler getInstance() {
		if (instance == null) {
			instance = new RequestTemplateAPIHandler();
		}
		return instance;
	}

	/**
	 * Position of the layout with this name ("technician_layout", "requester_layout",
	 * "resource_layout") among the template's layouts, matched on "name" or "internal_name";
	 * -1 when there is none.
	 */
	public int getLayoutIndex(JSONArray layouts, String layoutName) {
		// A null array ends the loop at once and gives -1; when several layouts qualify, the first
		// match wins.
		for (int i = 0; layouts != null && i < layouts.length(); i++) {
			JSONObject layout = layouts.optJSONObject(i);
			// optString returns "" for a missing key, so an empty layoutName matches a layout
			// lacking that key; a null layoutName throws NullPointerException once an object entry
			// is reached.
			if (layout != null && (layoutName.equals(layout.optString("name")) || layoutName.equals(layout.optString("internal_name")))) {
				return i;
			}
		}
		return -1;
	}
}
