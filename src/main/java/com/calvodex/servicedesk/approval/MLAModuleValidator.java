/*
 * Holds the approval-level checks common to stage-based modules, while subclasses supply stage
 * lookup, revisit detection and reset checks. validateApprovalLevel reads the rule from the bean,
 * but reads the parent id and stage id from transient request values. So on add, the caller must
 * store those values before calling.
 */
package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks shared by the multi-level approval (MLA) levels of stage-based modules. A module says
 * which stage ids exist and whether a stage was visited again.
 */
public abstract class MLAModuleValidator {

	protected MLAModuleValidator() {
	}

	/** True when the stage id is one of the module's stages. */
	public abstract boolean validateStageId(Long stageId) throws Exception;

	/** True when the record has left the lowest of the stages and come back to it. */
	public abstract boolean isStageVisited(Long moduleId, JSONArray stageIds) throws Exception;

	/** Throws when the approval levels of the given stages may not be reset yet. */
	public abstract void validateResetApprovalLevels(APIRequest apiRequest) throws Exception;

	/**
	 * A level needs a rule with a value; a level being added needs the record it belongs to and,
	 * when a stage is given, a stage of the module.
	 */
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		JSONObject rule = currentBean.optJSONObject("rule");
		// A missing rule, or a rule whose value is empty or only whitespace, fails with code 4012.
		if (rule == null || rule.optString("value", "").trim().isEmpty()) {
			throw new SDPAPIException("api.mla.rule.required", 4012, "rule");
		}
		if (EntityOperation.ADD.equals(apiRequest.operation)) {
			// Edits skip these checks, since only an add carries the parent id in the request.
			if (apiRequest.getTransientValue("approval_module_id") == null) {
				throw new SDPAPIException("api.mla.module.required", 4012, "approval");
			}
			Object stageId = apiRequest.getTransientValue("stageid");
			// A stage id that is absent or not a Long skips the stage check, so only a stage that
			// is actually given must belong to the module.
			if (stageId instanceof Long && !validateStageId((Long) stageId)) {
				throw new SDPAPIException("api.mla.change.stageid.not.valid", 4201, "approval");
			}
		}
	}
}
