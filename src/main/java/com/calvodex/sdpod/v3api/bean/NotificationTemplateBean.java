/*
 * Reads the owning module's name from a template record.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of a notification template of a workflow rule.
 */
public class NotificationTemplateBean extends EntityBeanObject {

	public NotificationTemplateBean() {
	}

	public NotificationTemplateBean(Entity entity) {
		super(entity);
	}

	/** The module the template belongs to ("request", "change" ...), or null when not given. */
	public String getModuleName() {
		// The module may be an object, whose name is used, or a plain value, so {"module":
		// {"name": "change"}} and {"module": "change"} both give change.
		Object module = opt("module");
		if (module instanceof JSONObject) {
			module = ((JSONObject) module).opt("name");
		}
		return module == null || JSONObject.NULL.equals(module) ? null : module.toString();
	}
}
