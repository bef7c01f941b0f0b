package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

/**
 * Handler of the downtimes of a change. The handler of the stage that holds them (Planning,
 * CMPlanningHandler) decides who may work on a downtime; it is told whether the call lists the
 * downtimes (IS_GET_LIST_OPERATION) and which times the call writes (DOWNTIME_TIMETYPE: ACTUAL when
 * it gives an actual time, SCHEDULED when it gives only scheduled ones, none otherwise).
 */
public class ChangeDowntimeHandler extends DefaultEntityHandler {

	public ChangeDowntimeHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			return false;
		}
		apiRequest.setTransientValue("IS_GET_LIST_OPERATION", info.isGetList);
		String timeType = null;
		if (eob != null && (eob.has("actual_start_time") || eob.has("actual_end_time"))) {
			timeType = "ACTUAL";
		} else if (eob != null && (eob.has("scheduled_start_time") || eob.has("scheduled_end_time"))) {
			timeType = "SCHEDULED";
		}
		apiRequest.setTransientValue("DOWNTIME_TIMETYPE", timeType);
		return ChangeAssociationHandler.isAuthorizedByStage(info, apiRequest);
	}
}
