/*
 * Carries the candidate records for one reference field and answers whether an id is among them;
 * the data always sits under the field's name, not under the entity's name.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of the allowed_values operation: the records of an entity that a reference field of another
 * record may take, as partial JSON under the field's name, with list_info.
 */
public class AllowedValues extends EntityOrRelationshipResponse {
	private final String fieldName;

	public AllowedValues(String fieldName, JSONArray values, ListInfo listInfo) {
		super(fieldName);
		this.fieldName = fieldName;
		// Null values and list info are replaced by empty ones, so getValues and list_info are
		// always present.
		setData(values == null ? new JSONArray() : values);
		setListInfo(listInfo == null ? new ListInfo() : listInfo);
		// One empty message set, so response_status is rendered from it as a single object.
		addMessages(new EntityMessages());
	}

	public String getFieldName() {
		return fieldName;
	}

	public JSONArray getValues() {
		return (JSONArray) getData();
	}

	public boolean contains(Long id) {
		JSONArray values = getValues();
		for (int i = 0; i < values.length(); i++) {
			JSONObject o = values.optJSONObject(i);
			// For example, values [{"id":5}] with id 5 returns true; a null id always returns
			// false.
			if (o != null && id != null && id.equals(o.optLong("id"))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String getDataKey() {
		return fieldName;
	}
}
