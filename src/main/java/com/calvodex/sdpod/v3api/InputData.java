/*
 * Wraps a request's input JSON and hands the records to handlers one at a time.
 * getCurrentBeanObject finds the record in the input and caches it. A bulk operation moves on with
 * setCurrentIndex, which clears the cache so the next call reads the record at the new index,
 * while getCurrentEntityID gives the matching id. The list_info is copied into a ListInfo when the
 * object is built, and the parameters are shared with APIRequest through setParams.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input of a v3 API request: the input_data JSON ({"<entity>": {...}} for add/update, {"list_info": {...}}
 * for lists), the entity it is for, the record id from the path, and the request's other parameters.
 * For bulk operations ({"<plural>": [...]} or several ids) it steps through the records one by one.
 */
public class InputData {
	private final JSONObject inputJSON;
	/** Whether input was given; getInputJSON is null when not. */
	private final boolean inputGiven;
	private final Entity entity;
	private Long entityId;
	private final boolean beanIsInput;
	public ListInfo listInfoObj;
	private Map<String, String[]> params = new HashMap<>();
	private EntityBeanObject currentBean;
	private Long[] entityIDs;
	private int currentIndex;

	/** Input for a list: list_info (null for defaults). */
	public InputData(Entity entity, JSONObject listInfo) {
		this.entity = entity;
		this.inputJSON = new JSONObject();
		this.inputGiven = true;
		if (listInfo != null) {
			inputJSON.put("list_info", listInfo);
		}
		// ListInfo copies the top-level keys, so adding or changing keys on listInfoObj does not
		// change inputJSON.
		this.listInfoObj = new ListInfo(listInfo);
		this.beanIsInput = false;
	}

	public InputData(JSONObject input, Entity entity, Long entityId) {
		this(input, entity, entityId, false);
	}

	/** Input for one record; with beanIsInput the JSON is the record itself, not wrapped in the entity name. */
	public InputData(JSONObject input, Entity entity, Long entityId, boolean beanIsInput) {
		// A null input is replaced by an empty object so the lookups below never meet null, while
		// inputGiven records that no input was given.
		this.inputJSON = input == null ? new JSONObject() : input;
		this.inputGiven = input != null;
		this.entity = entity;
		this.entityId = entityId;
		this.beanIsInput = beanIsInput;
		this.listInfoObj = new ListInfo(inputJSON.optJSONObject("list_info"));
	}

	/** Input for a custom (internal) operation on an entity: the JSON is the record itself. */
	public static InputData getInputDataForCustomOperation(JSONObject input, Entity entity, Long entityId) {
		return new InputData(input, entity, entityId, true);
	}

	public Entity getEntity() { return entity; }
	public JSONObject getInputJSON() { return inputGiven ? inputJSON : null; }
	public JSONObject getListInfoJSON() { return listInfoObj; }
	public ListInfo getListInfo() { return listInfoObj; }
	public Long getEntityId() { return entityId; }
	public void setEntityId(Long entityId) { this.entityId = entityId; }

	public Map<String, String[]> getParams() { return params; }
	public void setParams(Map<String, String[]> params) { this.params = params == null ? new HashMap<>() : params; }

	/** The "context" the request is made in (an input_data key or a request parameter), or null. */
	public String getContextParam() {
		// A "context" key in the input wins over the request parameter.
		if (inputJSON.has("context")) {
			return inputJSON.optString("context", null);
		}
		String[] v = params.get("context");
		return v != null && v.length > 0 ? v[0] : null;
	}

	public boolean isIncludeInactiveValueEnabled() {
		return listInfoObj != null && listInfoObj.optBoolean("include_inactive", false);
	}

	/** Whether the input carries several records (a JSON array under the plural name) or several ids. */
	public boolean isBulk() {
		// entityIDs is set only through setEntityIDs, so a single id given to the constructor
		// never makes the input bulk.
		return (entity != null && inputJSON.optJSONArray(entity.getPluralName()) != null) || (entityIDs != null && entityIDs.length > 1);
	}

	/** The record being processed: the entity's object in the input, or the input itself. */
	public EntityBeanObject getCurrentBeanObject() {
		if (currentBean == null) {
			JSONObject obj = null;
			// Lookup order: the entity's name, then its "singular" meta name, then the element at
			// currentIndex in the plural array.
			if (!beanIsInput && entity != null) {
				obj = inputJSON.optJSONObject(entity.getName());
				if (obj == null && entity.getMeta().has("singular")) {
					obj = inputJSON.optJSONObject(entity.getMeta().getString("singular"));
				}
				if (obj == null && inputJSON.optJSONArray(entity.getPluralName()) != null) {
					obj = inputJSON.getJSONArray(entity.getPluralName()).optJSONObject(currentIndex);
				}
			}
			if (obj == null) {
				// When nothing is found, the whole input is the record, except for a list input,
				// which gets an empty record instead of its list_info.
				obj = beanIsInput || entity == null || !inputJSON.has("list_info") ? inputJSON : new JSONObject();
			}
			// An object that is already a bean of this entity is used as it is; anything else is
			// wrapped, without an entity when there is none.
			if (obj instanceof EntityBeanObject && ((EntityBeanObject) obj).getBeanEntity() == entity) {
				currentBean = (EntityBeanObject) obj;
			} else {
				currentBean = entity == null ? new EntityBeanObject(null, obj) : EntityBeanObject.getBeanObject(entity, obj);
			}
		}
		return currentBean;
	}

	public void setCurrentBeanObject(EntityBeanObject bean) {
		this.currentBean = bean;
	}

	/** Every record of a bulk input, as beans. */
	public EntityBeanObject[] getBeanObjectArrayInInput() {
		// Unlike getCurrentBeanObject, this ignores currentIndex and the cache and builds a fresh
		// bean for every element; without a plural array it falls back to the current record.
		JSONArray arr = entity == null ? null : inputJSON.optJSONArray(entity.getPluralName());
		if (arr == null) {
			return new EntityBeanObject[]{getCurrentBeanObject()};
		}
		List<EntityBeanObject> list = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			list.add(EntityBeanObject.getBeanObject(entity, arr.getJSONObject(i)));
		}
		return list.toArray(new EntityBeanObject[0]);
	}

	public Long[] getEntityIDs() {
		if (entityIDs == null) {
			// Without setEntityIDs, the ids are the single entityId or none; for example, entityId
			// 9 gives {9}.
			return entityId == null ? new Long[0] : new Long[]{entityId};
		}
		return entityIDs;
	}

	public void setEntityIDs(Long[] ids) {
		this.entityIDs = ids;
		this.currentIndex = 0;
	}

	/** The id of the record being processed in a bulk operation (or the single id). */
	public Long getCurrentEntityID() {
		Long[] ids = getEntityIDs();
		// For example, with ids {5, 7}, index 1 gives 7, and index 2 is past the end and falls
		// back to entityId.
		return ids.length > currentIndex ? ids[currentIndex] : entityId;
	}

	/** Moves a bulk operation on to the record at index. */
	public void setCurrentIndex(int index) {
		this.currentIndex = index;
		// Clearing the cached bean is what makes the next getCurrentBeanObject read the new index.
		this.currentBean = null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	@Override
	public String toString() {
		return inputJSON.toString();
	}
}
