/*
 * Before a change stage is deleted, deletes every status defined under that stage through the
 * change_status API, so that the status entity's own listeners run for each one. The first failed
 * status deletion throws and stops the stage deletion.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * A deleted change stage takes its statuses along: before the stage's row goes each status is deleted through
 * the status entity (its listeners tell the workflows), as part of deleting its stage, which
 * CMCachedAdminEntityHandler allows outright.
 */
public class ChangeStageListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Adds and updates pass through untouched; only a delete removes statuses.
		if (event.getType() != EventType.DELETE) {
			return;
		}
		// Statuses are matched on WFSTAGEID against the id of the stage being deleted, read from
		// the stored record.
		DataObject statuses = DataAccessUtil.getInstance().get("Change_StatusDefinition", DataAccessUtil.eq("Change_StatusDefinition", "WFSTAGEID", event.old_ro_beanobj.getId()));
		for (Row status : DataAccessUtil.rows(statuses, "Change_StatusDefinition")) {
			// Each status is deleted as the user who deletes the stage.
			APIRequest delete = SDPAPIUtil.invokeDeleteAPI("change_status", status.getLong("WFSTATUSID"), "/change_statuses", event.request.userId, true, false, false, null);
			if (!SDPAPIUtil.isAPICallSuccessfull(delete)) {
				// The status failure's message and code are raised on the field "statuses", and
				// the statuses after it are not tried.
				throw new SDPAPIException(delete.er.getFirstFailure().getMessage(), delete.er.getFirstFailure().getErrorCode(), "statuses");
			}
		}
	}
}
