/*
 * Guards the linking of CIs to a request and logs each change. Before any write it checks the
 * caller's roles. For an add, it builds the request's CI list with the new CI and refuses a list
 * that is unchanged or over the limit. After the write it adds a history entry and logs the names
 * of the CIs now linked, read again through linkedCIs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.SDPRoleConstantsForWf;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration items linked to a request (request_configuration_item, table WorkOrderToCI). Linking
 * and unlinking is for callers who may modify requests (ModifyRequests or SDAdmin). A link must
 * change the request's CIs (WorkOrderToCIUtil.isCIAssociationChanged) and keep them within the
 * setting Max_Number_Of_CIs_per_Request (0: no limit); each change is a request history entry.
 */
public class RequestCIListener implements EntityListener {
	private static final Logger LOGGER = Logger.getLogger(RequestCIListener.class.getName());
	static final String TABLE = "WorkOrderToCI";

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// The role check runs for every event type, so an unlink by a caller with neither role is
		// refused with 4002 too.
		if (!event.request.isUserInRole(SDPRoleConstantsForWf.MODIFYREQUESTS) && !event.request.isUserInRole(SDPRoleConstantsForWf.SDADMIN)) {
			throw new SDPAPIException(4002);
		}
		if (event.getType() != EventType.ADD) {
			return;
		}
		WorkOrderToCIUtil util = WorkOrderToCIUtil.getInstance();
		Long[] oldCIs = linkedCIs(event.request.navigationInfo.getParentId());
		List<Long> newCIs = new ArrayList<>(Arrays.asList(oldCIs));
		Long ci = event.new_beanobj.getReferEntityID("configuration_item");
		// A CI that is already linked is not added twice, which leaves newCIs equal to oldCIs for
		// the association check below.
		if (!newCIs.contains(ci)) {
			newCIs.add(ci);
		}
		if (!util.isCIAssociationChanged(oldCIs, newCIs.toArray(new Long[0]))) {
			throw new SDPAPIException("sdp.api.ci.already.linked", 4001, "configuration_item");
		}
		int max = util.getMaxNumberOfCIsPerRequest();
		// Example: with max 3 and two CIs linked, adding a third gives size 3 and passes, while a
		// fourth gives 4 and is refused. A max of 0 or below skips the check.
		if (max > 0 && newCIs.size() > max) {
			throw new SDPAPIException("sdp.api.ci.limit", new Object[]{max}, 4001, "configuration_item");
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		Long requestId = event.request.navigationInfo.getParentId();
		// Every event other than an add is recorded as CI_UNLINKED.
		WorkOrderUtil.getInstance().addWOHistory(event.request.userId, requestId, event.getType() == EventType.ADD ? "CI_LINKED" : "CI_UNLINKED");
		StringBuilder ids = new StringBuilder();
		for (Long id : linkedCIs(requestId)) {
			// Joins the ids with commas, so 12 and 15 become "12,15"; a request with no links
			// gives an empty string.
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		}
		LOGGER.log(Level.INFO, "Request {0} now linked to CIs [{1}]", new Object[]{requestId, WorkOrderToCIUtil.getInstance().getNamesForCIIDs(ids.toString())});
	}

	/** The CI ids linked to the request, in link order. */
	static Long[] linkedCIs(Long requestId) throws Exception {
		List<Long> ids = new ArrayList<>();
		for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get(TABLE, DataAccessUtil.eq(TABLE, "WORKORDERID", requestId)), TABLE)) {
			ids.add(Long.valueOf(row.get("CIID").toString()));
		}
		return ids.toArray(new Long[0]);
	}
}
