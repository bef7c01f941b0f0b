/*
 * Reads template, requester and service flags from a maintenance record, taking a reference as an
 * object's id or as a bare value. getTemplate completes a partial template from the stored
 * request_template record, and getIsService builds on it.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONObject;

/**
 * Bean of a scheduled (maintenance) request: the maintenance JSON with the template, requester and
 * service reads its handler and transformer use.
 */
public class RequestMaintenance extends EntityBeanObject {

	public RequestMaintenance() {
	}

	public RequestMaintenance(Entity entity) {
		super(entity);
	}

	/**
	 * The template object of the maintenance, or null when it has none; a template given as {id} gets
	 * is_service_template from the stored template (as does one given by its name).
	 */
	public JSONObject getTemplate() {
		JSONObject template = optJSONObject("template");
		Long id = getTemplateID();
		// A template that already carries is_service_template is returned as given, so the stored
		// template is read only for partial ones.
		if (template == null || template.has("is_service_template")) {
			return template;
		}
		try {
			// a template given by another unique value (its name) is the stored one it names; an unknown one is the validator's
			id = id != null ? id : APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("request_template"), template);
			EntityBeanObject stored = ((PreDefaultEntityHandler) Entity.getByName("request_template").getHandlerInstance()).get(id);
			// The result is a new object, so the bean's own template stays unchanged and the
			// lookup repeats on every call.
			return stored == null ? template : new JSONObject(template.toString()).put("is_service_template", stored.optBoolean("is_service_template"));
		} catch (SDPAPIException e) {
			return template;
		} catch (Exception e) {
			throw new IllegalStateException("Template " + id + " could not be read", e);
		}
	}

	public Long getTemplateID() {
		return WorkOrder.toLong(refValue("template"));
	}

	public Long getRequesterID() {
		return WorkOrder.toLong(refValue("requester"));
	}

	/** A maintenance is a service when it says so or when its template is a service template. */
	public boolean getIsService() {
		JSONObject template = getTemplate();
		// Either flag suffices, so is_service_request false with a service template still gives
		// true.
		return WorkOrder.toBoolean(opt("is_service_request")) || (template != null && template.optBoolean("is_service_template"));
	}

	private Object refValue(String key) {
		Object value = opt(key);
		// A reference given as {"id": 5} or as 5 gives 5 either way.
		return value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
	}
}
