/*
 * Holds the stage checks shared by release validators: mandatory fields per stage from template
 * properties, closure fields per stage, and a block on deleting sub-entities of a trashed release.
 * Both field checks rest on isEmpty, which decides what counts as a missing value.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the release stage validators: the stage's mandatory fields (template property
 * LAYOUT_WISE_MANDATORY_FIELDS, by stage internal name) must have values, and the stage's closure
 * fields are checked before the release leaves the stage. Stage validators add their own checks.
 */
public class ReleaseBaseValidator {

	/** Rejects the change (4001, with the fields) when a mandatory field of the release's stage is empty. */
	public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
		JSONObject stage = currentBean.optJSONObject("stage");
		// Without a stage or template properties, nothing is checked.
		if (stage == null || templateProperties == null) {
			return;
		}
		// Passes empty template defaults, so here only the bean's own values can satisfy a field.
		HashSet violated = getMandatoryViolatedFields(stage.optString("internal_name"), currentBean, apiRequest, templateProperties, new JSONObject());
		if (!violated.isEmpty()) {
			throw new SDPAPIException("api.validation.mandatory", 4001, new ArrayList(violated));
		}
	}

	/** Sub-entities (roles, downtimes ...) of a trashed release cannot be deleted (4002). */
	public void validateSubEntityDeletion(EntityBeanObject releaseBean, APIRequest apiRequest, AuthInfo info) throws Exception {
		// Uses the same trash test as ReleaseUtil.isTrashed: deleted_time present and not JSON
		// null.
		if (releaseBean != null && releaseBean.has("deleted_time") && !releaseBean.isNull("deleted_time")) {
			throw new SDPAPIException("subentity.operation.not.allowed", 4002, apiRequest.entity == null ? null : apiRequest.entity.getName());
		}
	}

	/** The stage's mandatory fields that have no value in the bean nor in the template defaults. */
	public HashSet getMandatoryViolatedFields(String stagename, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties, JSONObject templateDefaultJSON) throws Exception {
		HashSet<String> violated = new HashSet<>();
		HashMap layoutWise = (HashMap) templateProperties.get("LAYOUT_WISE_MANDATORY_FIELDS");
		// A missing map, or no entry for the stage, gives an empty set.
		Collection fields = layoutWise == null ? null : (Collection) layoutWise.get(stagename);
		if (fields != null) {
			for (Object f : fields) {
				String field = String.valueOf(f);
				// A field passes when either the bean or the template defaults have a value; null
				// defaults mean only the bean counts.
				if (isEmpty(currentBean.opt(field)) && (templateDefaultJSON == null || isEmpty(templateDefaultJSON.opt(field)))) {
					violated.add(field);
				}
			}
		}
		return violated;
	}

	/**
	 * The closure fields of the stage (stagewiseClosureFields: stage internal name to field list)
	 * that are still empty; a descriptive field counts as filled when it has text or attachments.
	 */
	public HashSet<String> checkForClosureRuleViolation(String stageName, EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest, HashMap stagewiseClosureFields) throws Exception {
		HashSet<String> violated = new HashSet<>();
		Collection fields = stagewiseClosureFields == null ? null : (Collection) stagewiseClosureFields.get(stageName);
		if (fields == null) {
			return violated;
		}
		for (Object f : fields) {
			String field = String.valueOf(f);
			// A field absent from the bean but with an attachment field is skipped. Example: no
			// description but description_attachments present means description is not checked.
			if (currentBean.has(field) || !currentBean.has(field + "_attachments")) {
				// A field empty in text still passes when its attachment field holds a file.
				if (isEmpty(currentBean.opt(field)) && !hasAttachmentPresentForAttachmentFields(stageName, currentBean, field)) {
					violated.add(field);
				}
			}
		}
		return violated;
	}

	/** Whether the attachment field of the descriptive field (name + "_attachments") holds a file. */
	public boolean hasAttachmentPresentForAttachmentFields(String stageName, EntityBeanObject currentBean, String fieldName) throws Exception {
		Object att = currentBean.opt(fieldName + "_attachments");
		if (att instanceof JSONObject) {
			// The attachment value may be an object wrapping an attachments array, or the array
			// itself.
			att = ((JSONObject) att).opt("attachments");
		}
		return att instanceof JSONArray && !((JSONArray) att).isEmpty();
	}

	protected static boolean isEmpty(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return true;
		}
		if (value instanceof String) {
			return ((String) value).trim().isEmpty();
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).isEmpty();
		}
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			// A rich-text object like {content: ""} without an id is empty, while one with an id
			// counts as filled even with empty content. Numbers and booleans are never empty.
			return o.isEmpty() || (o.has("content") && isEmpty(o.opt("content")) && !o.has("id"));
		}
		return false;
	}
}
