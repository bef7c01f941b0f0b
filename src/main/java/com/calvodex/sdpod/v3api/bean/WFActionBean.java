/*
 * Reads a workflow action's type name and notification details, and writes its set_sla part. The
 * type is accepted either as a plain name or as an object holding the name.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of an action of a workflow rule (business rule, timer ...): its type and the details of
 * that type.
 */
public class WFActionBean extends EntityBeanObject {

	public WFActionBean() {
	}

	public WFActionBean(Entity entity) {
		super(entity);
	}

	/** The action type name, as WorkFlowConfig.ActionType.getValueForString reads it. */
	public String getActionType() {
		Object type = opt("type");
		if (type instanceof JSONObject) {
			// A type object such as {"name": "x"} gives "x", and a plain string type is used as it
			// is. An absent type or JSON null gives null.
			type = ((JSONObject) type).opt("name");
		}
		return type == null || JSONObject.NULL.equals(type) ? null : type.toString();
	}

	/** The notification details of a notification action, or null. */
	public WFNotificationBean getNotificationAction() {
		return StatementBean.bean(this, "notification", null, WFNotificationBean.class);
	}

	public void setSetSLAAction(JSONObject slaAction) {
		// A null argument stores JSON null, so the key stays present.
		put("set_sla", slaAction == null ? JSONObject.NULL : slaAction);
	}
}
