/*
 * Immutable value built from a rule's input JSON by fromJSON and cached on the API request by
 * getWorkFlowMetaDetailsObject.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import org.json.JSONObject;

/**
 * What a workflow rule's meta info / criteria belong to: the module type ("incident_request",
 * "service_request"), the rule group and the "for" context, read from the rule's input.
 */
public class WorkFlowMetaDetails
{
	private final String moduleType;
	private final Long groupId;
	private final String forContext;

	public WorkFlowMetaDetails(String moduleType, Long groupId, String forContext)
	{
		this.moduleType = moduleType;
		this.groupId = groupId;
		this.forContext = forContext;
	}

	/** From a rule JSON: module_type, group.id and for. */
	public static WorkFlowMetaDetails fromJSON(JSONObject json)
	{
		JSONObject group = json.optJSONObject("group");
		// No group or a group without an id gives null; an id that is not numeric becomes 0
		// because optLong falls back to 0.
		Long groupId = (group != null && group.has("id")) ? Long.valueOf(group.optLong("id")) : null;
		// isNull is true both for an absent key and for an explicit JSON null, so both give null.
		String moduleType = json.isNull("module_type") ? null : json.optString("module_type");
		String forContext = json.isNull("for") ? null : json.optString("for");
		return new WorkFlowMetaDetails(moduleType, groupId, forContext);
	}

	public String getModuleType()
	{
		return moduleType;
	}

	public Long getGroupId()
	{
		return groupId;
	}

	public String getForContext()
	{
		return forContext;
	}
}
