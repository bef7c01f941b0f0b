/*
 * Reads the action and portal id of an AI module record, normalising JSON null to Java null.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of a Zia AI module: the prediction it serves (its action, e.g. "reopenprediction") and the
 * portal it belongs to.
 */
public class AIModule extends EntityBeanObject {

	public AIModule() {
	}

	public AIModule(Entity entity) {
		super(entity);
	}

	public String getAction() {
		Object action = opt("action");
		// Both a missing key and an explicit JSON null give null; any other value is returned as
		// its string form.
		return action == null || JSONObject.NULL.equals(action) ? null : action.toString();
	}

	public Long getPortalId() {
		return WorkOrder.toLong(opt("portal_id"));
	}
}
