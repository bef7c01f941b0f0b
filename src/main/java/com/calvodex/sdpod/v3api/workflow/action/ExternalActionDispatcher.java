/*
 * Defines ExternalActionDetail, the carrier for one external action. Its action type and action
 * JSON are fixed when built, while the data and diff JSON start null and are set afterwards.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONObject;

/**
 * Hands a workflow's external action (script, custom function, webhook) its input: the record
 * data and its diff. The rule util fills the detail and lets modules adjust the diff.
 */
public class ExternalActionDispatcher
{
	public static class ExternalActionDetail
	{
		private final WorkFlowConfig.ActionType actionType;
		private final JSONObject actionJSON;
		/**
		 * Both stay null until their setters are called, so readers must allow for a detail whose
		 * data or diff was never filled.
		 */
		private JSONObject dataJSON;
		private JSONObject diffJSON;

		public ExternalActionDetail(WorkFlowConfig.ActionType actionType, JSONObject actionJSON)
		{
			this.actionType = actionType;
			this.actionJSON = actionJSON;
		}

		public WorkFlowConfig.ActionType getActionType()
		{
			return actionType;
		}

		public JSONObject getActionJSON()
		{
			return actionJSON;
		}

		public JSONObject getDataJSON()
		{
			return dataJSON;
		}

		public void setDataJSON(JSONObject dataJSON)
		{
			this.dataJSON = dataJSON;
		}

		public JSONObject getDiffJSON()
		{
			return diffJSON;
		}

		public void setDiffJSON(JSONObject diffJSON)
		{
			this.diffJSON = diffJSON;
		}
	}
}
