/*
 * Reads which module a task template targets.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of a task template.
 */
public class TaskTemplateBean extends EntityBeanObject {

	public TaskTemplateBean() {
	}

	public TaskTemplateBean(Entity entity) {
		super(entity);
	}

	/** The module the template is for ("general", "request", "change", "project" ...). */
	public String getEntity() {
		Object entity = opt("entity");
		if (entity instanceof JSONObject) {
			entity = ((JSONObject) entity).opt("name");
		}
		// An absent or null entity defaults to general; an object gives its name, and any other
		// value gives its string form.
		return entity == null || JSONObject.NULL.equals(entity) ? "general" : entity.toString();
	}
}
