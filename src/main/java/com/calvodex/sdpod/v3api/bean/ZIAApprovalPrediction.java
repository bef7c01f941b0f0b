/*
 * Reads three fields of an approval prediction, each of which may arrive as an object or as a bare
 * value. Missing values become 0 or null instead of raising an error.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of an approval prediction made by Zia for a request, change, release or purchase order.
 */
public class ZIAApprovalPrediction extends EntityBeanObject {

	public ZIAApprovalPrediction() {
	}

	public ZIAApprovalPrediction(Entity entity) {
		super(entity);
	}

	/** Id of the user who verified the prediction; 0 while it is unverified. */
	public Long getVerifiedBy() {
		Object verifiedBy = opt("verified_by");
		if (verifiedBy instanceof JSONObject) {
			verifiedBy = ((JSONObject) verifiedBy).opt("id");
		}
		Long id = WorkOrder.toLong(verifiedBy);
		// An absent, JSON null or unparsable value becomes 0, so callers test for 0 instead of
		// null.
		return id == null ? 0L : id;
	}

	/** The module of the predicted entity ("request", "change" ...). */
	public String getModule() {
		Object module = opt("module");
		if (module instanceof JSONObject) {
			module = ((JSONObject) module).opt("name");
		}
		return module == null || JSONObject.NULL.equals(module) ? null : module.toString();
	}

	/** Time of the approval action in milliseconds; 0 when not given. */
	public long getActionDate() {
		Object date = opt("action_date");
		if (date instanceof JSONObject) {
			// A date object such as {"value": "1500"} gives 1500, as does the bare value 1500.
			date = ((JSONObject) date).opt("value");
		}
		Long value = WorkOrder.toLong(date);
		// A value that is absent or cannot be parsed gives 0.
		return value == null ? 0L : value;
	}
}
