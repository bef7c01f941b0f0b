/*
 * Adds task-template rules to the default checks. preProcess trims text before the checks run.
 * doFieldValidation checks the title, module and effort parts, then hands the bean to the generic
 * field checks only when the bean is a task template itself.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Validator of task templates: a title that is not blank, a known module the template is for,
 * and estimated effort parts that are whole, non-negative numbers. Parent templates (request,
 * change ... templates) reuse it for the task templates they carry.
 */
public class TaskTemplateValidator extends DefaultEntityValidator {

	/** Modules a task template can be made for. */
	private static final List<String> MODULES = Arrays.asList("general", "request", "change", "release", "problem", "project", "milestone");
	private static final List<String> EFFORT_FIELDS = Arrays.asList("estimated_effort_days", "estimated_effort_hours", "estimated_effort_minutes");

	public TaskTemplateValidator(Entity entity) {
		super(entity);
	}

	/** Trims the title and description. */
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		for (String key : new String[]{"title", "description"}) {
			Object value = currentBean.opt(key);
			// Only string values are trimmed; other types and absent keys are left as they are.
			if (value instanceof String) {
				currentBean.put(key, ((String) value).trim());
			}
		}
	}

	/**
	 * Checks the task template rules on the bean; the generic field checks run too when the bean
	 * is a task template itself (not a parent template's association carrying one).
	 */
	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// An absent title passes here; a present one that is null or only spaces gives 4012.
		if (currentBean.has("title") && (currentBean.isNull("title") || currentBean.optString("title").trim().isEmpty())) {
			throw new SDPAPIException(4012, "title");
		}
		Object module = currentBean.opt("entity");
		if (module instanceof JSONObject) {
			// The module may be a bare name or an object carrying it, e.g. {"name":"change"}; the
			// match against MODULES is case-sensitive.
			module = ((JSONObject) module).opt("name");
		}
		if (module != null && !JSONObject.NULL.equals(module) && !MODULES.contains(module.toString())) {
			throw new SDPAPIException(4001, "entity");
		}
		for (String effortField : EFFORT_FIELDS) {
			Object effort = currentBean.opt(effortField);
			// The pattern \d* allows an empty value and whole numbers; "2.5", "-1" and a number
			// printed as 2.0 all give 4001.
			if (effort != null && !JSONObject.NULL.equals(effort) && !String.valueOf(effort).trim().matches("\\d*")) {
				throw new SDPAPIException(4001, effortField);
			}
		}
		// A bean of another entity, such as a parent template's association, gets only the rules
		// above.
		if (entity != null && entity.getName().equals(currentBean.getEntityOrRelationName())) {
			return super.doFieldValidation(diff, apiRequest, currentBean);
		}
		return true;
	}
}
