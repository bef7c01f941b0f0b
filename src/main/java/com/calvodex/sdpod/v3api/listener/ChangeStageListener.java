package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;

/**
 * A deleted change stage takes its statuses along: before the stage's row goes each status is deleted through
 * the status entity (its listeners tell the workflows), as part of deleting its stage, which
 * CMCachedAdminEntityHandler allows outright.
 */
public class ChangeStageListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (event.getType() != EventType.DELETE) {
			return;
		}
		DataObject statuses = DataAccess.get("Change_StatusDefinition", new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), event.old_ro_beanobj.getId(), QueryConstants.EQUAL));
		for (Iterator<Row> it = statuses.getRows("Change_StatusDefinition"); it.hasNext(); ) {
			APIRequest delete = SDPAPIUtil.invokeDeleteAPI("change_status", it.next().getLong("WFSTATUSID"), "/change_statuses", event.request.userId, true, false, false, null);
			if (!SDPAPIUtil.isAPICallSuccessfull(delete)) {
				throw new SDPAPIException(delete.er.getFirstFailure().getMessage(), delete.er.getFirstFailure().getErrorCode(), "statuses");
			}
		}
	}
}
