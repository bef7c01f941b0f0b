/*
 * Reads and writes a training job's module, name and row count on its JSON, converting ids and
 * counts through WorkOrder.toLong.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of a Zia training job: the module it trains, its name and the number of rows trained on.
 */
public class TrainingJob extends EntityBeanObject {

	public TrainingJob() {
	}

	public TrainingJob(Entity entity) {
		super(entity);
	}

	/** Id of the AI module the job trains. */
	public Long getModule() {
		Object module = opt("module");
		if (module instanceof JSONObject) {
			// The module may come as an object such as {"id": 5} or as the bare id 5, and both
			// yield 5.
			module = ((JSONObject) module).opt("id");
		}
		return WorkOrder.toLong(module);
	}

	public void setModule(Long moduleId) {
		// Writes the object form that getModule unwraps, so a set id reads back unchanged. A null
		// id stores JSON null, which getModule reads as null.
		put("module", moduleId == null ? JSONObject.NULL : new JSONObject().put("id", moduleId));
	}

	public void setName(String name) {
		put("name", name == null ? JSONObject.NULL : name);
	}

	public Long getRows() {
		return WorkOrder.toLong(opt("rows"));
	}

	public void setRows(Long rows) {
		put("rows", rows == null ? JSONObject.NULL : rows);
	}
}
