/*
 * Carries the inputs of one external action. Public fields name the module, the record, the script
 * or custom function, and the approval stages; the record's JSON, its old values and the
 * difference sit behind accessors. The old and difference JSON stay null until they are set.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What an external action (script or custom function) runs on: the module and record, the
 * record's data, its old values and the difference, and properties that steer how the data is
 * prepared.
 */
public class ExternalActionExecutorData {
	public String module;
	public Long entityId;
	public String scriptName;
	public Long customFunctionID;
	/** Approval level just approved, and the level now current (request module). */
	public Integer approvedStage;
	public Integer currentStage;

	private JSONObject dataJSON;
	private JSONObject oldJSON;
	private JSONObject diffJSON;
	/**
	 * Created once per instance, and getAdditionalProps returns this same map, so callers add
	 * properties straight into it.
	 */
	private final Map<String, Object> additionalProps = new HashMap<>();

	public ExternalActionExecutorData(String module, Long entityId, JSONObject dataJSON) {
		this.module = module;
		this.entityId = entityId;
		this.dataJSON = dataJSON;
	}

	public JSONObject getDataJSON() { return dataJSON; }
	public void setDataJSON(JSONObject data) { dataJSON = data; }
	public JSONObject getOldJSON() { return oldJSON; }
	public void setOldJSON(JSONObject old) { oldJSON = old; }
	public JSONObject getDiffJSON() { return diffJSON; }
	public void setDiffJSON(JSONObject diff) { diffJSON = diff; }
	public Map<String, Object> getAdditionalProps() { return additionalProps; }
}
