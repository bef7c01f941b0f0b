/*
 * Collects what an operation produced and renders it as the JSON body. getResultJSON puts the data
 * under the key from getDataKey, adds list_info for lists, and adds the status built from the
 * per-record messages. Subclasses change the key by overriding getDataKey. Success is judged by
 * searching the messages for a failure.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of an operation on one entity (or relationship): its data (a record as JSONObject, a list as
 * JSONObject[] or JSONArray), the messages per record, and for lists the list_info.
 */
public class EntityOrRelationshipResponse {
	protected final String name;
	protected Object data;
	protected final List<EntityMessages> messages = new ArrayList<>();
	/**
	 * Written into the JSON only when the data is a list.
	 */
	protected ListInfo listInfo;

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public Object getData() { return data; }
	public void setData(Object data) { this.data = data; }
	public ListInfo getListInfo() { return listInfo; }
	public void setListInfo(ListInfo listInfo) { this.listInfo = listInfo; }

	public List<EntityMessages> getMessages() {
		return messages;
	}

	public void addMessages(EntityMessages em) {
		// Null message sets are dropped, so the status loops never meet a null.
		if (em != null) {
			messages.add(em);
		}
	}

	/** FAILED when any record's messages failed, else SUCCESS. */
	public MessageType getFinalStatus() {
		return getFirstFailure() == null ? MessageType.SUCCESS : MessageType.FAILED;
	}

	/** The first failure message, or null. */
	public Message getFirstFailure() {
		for (EntityMessages em : messages) {
			Message failure = em.getFirstFailure();
			if (failure != null) {
				return failure;
			}
		}
		return null;
	}

	/** The name the data is put under: the plural for lists and bulk results, else the singular. */
	protected String getDataKey() {
		Entity e = Entity.getByName(name);
		// Both list shapes count as plural; a single JSONObject or any other data gets the
		// singular.
		boolean plural = data instanceof JSONArray || data instanceof JSONObject[];
		if (e != null) {
			// The singular comes from the entity's "singular" meta key and falls back to its name;
			// an unknown entity keeps this response's own name.
			return plural ? e.getPluralName() : e.getMeta().optString("singular", e.getName());
		}
		return name;
	}

	/** The response as JSON: the data under the entity's name, list_info for lists, and response_status. */
	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject out = new JSONObject();
		// An array of records is turned into a JSONArray, with null entries kept as JSON null so
		// the positions of the records are preserved.
		if (data instanceof JSONObject[]) {
			JSONArray arr = new JSONArray();
			for (JSONObject o : (JSONObject[]) data) {
				arr.put(o == null ? JSONObject.NULL : o);
			}
			out.put(getDataKey(), arr);
		} else if (data != null) {
			out.put(getDataKey(), data);
		}
		if (listInfo != null && (data instanceof JSONObject[] || data instanceof JSONArray)) {
			out.put("list_info", listInfo);
		}
		out.put("response_status", getResponseStatus());
		return out;
	}

	/** One status object, or an array of them when several records were processed. */
	public Object getResponseStatus() {
		// With no messages, the status is a fixed success with code 2000.
		if (messages.isEmpty()) {
			return new JSONObject().put("status_code", 2000).put("status", "success");
		}
		// One message set gives its object directly; three give an array of three.
		if (messages.size() == 1) {
			return messages.get(0).toJSON();
		}
		JSONArray arr = new JSONArray();
		for (EntityMessages em : messages) {
			arr.put(em.toJSON());
		}
		return arr;
	}
}
