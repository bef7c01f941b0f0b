/*
 * Wraps an already fetched JSON array as a named list response and attaches list info carrying the
 * final row count, the more-rows flag and any messages.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;

/** A list response built directly from a JSON array: its list_info gets the row count and has_more_rows. */
public class ListResponse extends EntityOrRelationshipResponse {
	public ListResponse(String name, JSONArray list, ListInfo listInfo, EntityMessages messages, int rowCount, boolean hasMoreRows) {
		super(name);
		setData(list);
		// A null list info is replaced by a fresh one so that setResult always has a target; a
		// given one is changed in place.
		ListInfo info = listInfo == null ? new ListInfo() : listInfo;
		info.setResult(rowCount, hasMoreRows, null);
		setListInfo(info);
		addMessages(messages);
	}

	@Override
	protected String getDataKey() {
		return name;
	}
}
