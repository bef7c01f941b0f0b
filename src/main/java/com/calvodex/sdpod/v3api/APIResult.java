/*
 * Wraps a handled response and hands JSON rendering, data access and the success check on to it;
 * removeInternalFields edits the response data in place before it is rendered.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;

/** The outcome of a handled API request: its response, rendered as JSON on demand. */
public class APIResult {
	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}

	public EntityOrRelationshipResponse getApiResult() {
		return er;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		// Requires er to be set; only isAPICallSuccessfull accepts a null er, which it treats as a
		// failure.
		return er.getResultJSON(operation);
	}

	/** The data of the response (record or list). */
	public Object getOutputData() {
		return er.getData();
	}

	public boolean isAPICallSuccessfull() {
		return er != null && er.getFinalStatus() != MessageType.FAILED;
	}

	/** Drops the entity's internal fields from the response data. */
	public void removeInternalFields(Entity entity) {
		// Handles the three shapes a response keeps its data in; null data or any other shape is
		// left unchanged.
		Object data = er.getData();
		if (data instanceof JSONObject) {
			strip((JSONObject) data, entity);
		} else if (data instanceof JSONObject[]) {
			for (JSONObject o : (JSONObject[]) data) {
				strip(o, entity);
			}
		} else if (data instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) data).length(); i++) {
				// optJSONObject gives null for an entry that is not an object, and strip skips it.
				strip(((JSONArray) data).optJSONObject(i), entity);
			}
		}
	}

	private static void strip(JSONObject obj, Entity entity) {
		if (obj == null || entity == null) {
			return;
		}
		for (Field f : entity.getFields()) {
			if (f.isInternal()) {
				obj.remove(f.getName());
			}
		}
	}
}
