/*
 * Adds a second, stage-based check to the role check on a change's many-to-many associations.
 * isAuthorizedByStage finds the change stage that lists the path's field among its fields and asks
 * that stage's handler, passing the stage's definition and the parent change's record. The method
 * is static and package-visible, so other handlers in this package can call it directly.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An association reached under a change (/changes/{id}/projects, /changes/{id}/initiated_by_requests): the
 * handler of the stage that holds it (the stage whose fields name the path, e.g. projects in Implementation)
 * decides whether the user may see or change it.
 */
public class ChangeAssociationHandler extends MtoNRelationshipHandlerImpl {

	public ChangeAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Both checks must pass; the stage check runs only when the roles allow.
		return super.isAuthorized(info, definedRoles, eob, apiRequest) && isAuthorizedByStage(info, apiRequest);
	}

	/** Whether the handler of the change stage whose fields name the path under the change (if any) lets the user do it. */
	static boolean isAuthorizedByStage(AuthInfo info, APIRequest apiRequest) throws Exception {
		NavigationInfo nav = apiRequest.navigationInfo;
		// The check applies only to a path directly under a change through a field; anything else
		// passes.
		if (nav == null || nav.getRefField() == null || !"change".equals(nav.getParentEntity().getName())) {
			return true;
		}
		Map<String, CMBaseHandler> stageHandlers = ChangeODAPIUtil.getInstance().getStageHandlers();
		for (Map.Entry<String, ArrayList> stageFields : ChangeTemplateODAPIUtil.getInstance().getStageWiseFields().entrySet()) {
			CMBaseHandler stageHandler = stageHandlers.get(stageFields.getKey());
			// The first stage met in the map's iteration order that has a handler and lists the
			// field decides; a field that no stage lists passes.
			if (stageHandler != null && stageFields.getValue().contains(nav.getRefField().getName())) {
				// Takes the first stage returned for that internal name.
				JSONObject stage = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames(stageFields.getKey()).getJSONObject(0);
				EntityBeanObject change = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, true);
				// A null answer from the stage handler counts as a refusal.
				return Boolean.TRUE.equals(stageHandler.isAuthorized(info, stage, null, change, apiRequest));
			}
		}
		return true;
	}
}
