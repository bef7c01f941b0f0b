/*
 * Fetches the full record of the entity a worklog is logged on and caches it by entity name for
 * the life of this bean. The parent id comes from the worklog's own reference under that key.
 * Failing that, it comes from the navigation info of the API request held in APIContext.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Bean of a worklog (time spent on a request, task, change or release) that can fetch the entity
 * it is logged on.
 */
public class WorklogBean extends EntityBeanObject {

	public WorklogBean() {
	}

	public WorklogBean(Entity entity) {
		super(entity);
	}

	private static final Logger LOGGER = Logger.getLogger(WorklogBean.class.getName());
	/**
	 * Holds only parents that were fetched successfully, so a failed fetch or a missing id is
	 * tried again on the next call.
	 */
	private final Map<String, Object> parents = new HashMap<>();

	/**
	 * The parent entity of the worklog (the one its reference names, else the parent of the current
	 * API request), fetched once and kept on the bean.
	 */
	public Object getParentObject(String parentEntityName) {
		Object parent = parents.get(parentEntityName);
		if (parent != null) {
			return parent;
		}
		parent = opt(parentEntityName);
		// A carried reference holds only the parent's partial fields: the full record is fetched by its id.
		APIRequest request = APIContext.getAPIRequest();
		Object parentId = parent instanceof JSONObject ? ((JSONObject) parent).opt("id") : null;
		if (parentId == null && request != null && request.navigationInfo != null) {
			// The request's navigation parent is used only when the worklog carries no id under
			// this key.
			parentId = request.navigationInfo.getParentId();
		}
		Long id = WorkOrder.toLong(parentId);
		if (id == null) {
			// With no id from either source, the raw value under the key is returned uncached; it
			// may be null.
			return parent;
		}
		try {
			EntityBeanObject record = SDPAPIUtil.getEntityBeanObject(parentEntityName, id);
			// A date the parent has no value for (a request not yet responded to) is absent.
			for (Field field : Entity.getByName(parentEntityName).getFields()) {
				if ("date".equals(field.getType()) && record.isNull(field.getName())) {
					record.remove(field.getName());
				}
			}
			parent = record;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not fetch the " + parentEntityName + " " + id + " of a worklog", e);
			// Any failure gives null and is not cached, including an entity name that has no
			// metadata.
			return null;
		}
		parents.put(parentEntityName, parent);
		return parent;
	}
}
