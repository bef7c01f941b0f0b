/*
 * Authorizes calls on a change's downtimes in two steps: the inherited role check, then the
 * stage-based check in ChangeAssociationHandler. Between those steps it stores two transient
 * values on the request: whether the call is a list, and which kind of time an add or update
 * writes. The stage check then reads them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

/**
 * Handler of the downtimes of a change. The handler of the stage that holds them (Planning,
 * CMPlanningHandler) decides who may work on a downtime; it is told whether the call lists the
 * downtimes (IS_GET_LIST_OPERATION) and which times the call writes (DOWNTIME_TIMETYPE: ACTUAL when
 * an add or update gives an actual time, not null, SCHEDULED when it gives only scheduled ones, none otherwise).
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
		// only an add or update gives times (a read or delete sees the stored record, whose unset times are null)
		boolean writes = info.originalEntityOperation == EntityOperation.ADD || info.originalEntityOperation == EntityOperation.UPDATE;
		// Actual times win over scheduled ones, so an update that gives both actual_end_time and
		// scheduled_start_time is marked ACTUAL. A call with no bean keeps a null time type.
		if (writes && eob != null && (!eob.isNull("actual_start_time") || !eob.isNull("actual_end_time"))) {
			timeType = "ACTUAL";
		} else if (writes && eob != null && (!eob.isNull("scheduled_start_time") || !eob.isNull("scheduled_end_time"))) {
			timeType = "SCHEDULED";
		}
		apiRequest.setTransientValue("DOWNTIME_TIMETYPE", timeType);
		return ChangeAssociationHandler.isAuthorizedByStage(info, apiRequest);
	}
}
