/*
 * Reads the id of the template a workflow notification action sends. The id is taken from either
 * of two keys, given as an object or as a bare value.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of the notification action of a workflow rule.
 */
public class WFNotificationBean extends EntityBeanObject {

	public WFNotificationBean() {
	}

	public WFNotificationBean(Entity entity) {
		super(entity);
	}

	/** Id of the notification template (content) the action sends, or null. */
	public Long getNotificationTemplateID() {
		Object template = opt("template");
		if (template == null || JSONObject.NULL.equals(template)) {
			// Falls back to notification_template only when template is missing or is JSON null.
			template = opt("notification_template");
		}
		if (template instanceof JSONObject) {
			template = ((JSONObject) template).opt("id");
		}
		return WorkOrder.toLong(template);
	}
}
