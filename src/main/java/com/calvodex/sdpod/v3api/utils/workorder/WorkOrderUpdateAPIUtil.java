/*
 * Checks and follow-ups run around a request update, all keyed on the status id read from the
 * bean's status object. The reopen check and the business-rule check change the new bean in place,
 * clearing the technician or restoring the earlier status. invokePostDBHandlingForUpdate fires
 * status notifications only when the status id really changed between the event's old bean and the
 * new one. Task operations are passed straight to WorkOrderAPIUtil.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Checks and handling around a request update: reopening, statuses set by business rules, status notifications. */
public class WorkOrderUpdateAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(WorkOrderUpdateAPIUtil.class.getName());
	private static final WorkOrderUpdateAPIUtil INSTANCE = new WorkOrderUpdateAPIUtil();

	public static WorkOrderUpdateAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Returns null when the bean, its status object or the status's id key is absent; callers
	 * treat null as unknown and skip their checks.
	 */
	private static Long statusId(WorkOrder bean)
	{
		JSONObject status = bean == null ? null : bean.optJSONObject("status");
		return status == null || !status.has("id") ? null : Long.valueOf(status.optLong("id"));
	}

	/** A request reopened (closed status to pending one) loses a technician who is no longer active. */
	public void validTechnicianCheckForRequestReopen(APIRequest request, WorkOrder newBean, WorkOrder oldBean) throws Exception
	{
		Long oldStatus = statusId(oldBean);
		Long newStatus = statusId(newBean);
		// Only a move from a non-pending status to a pending one counts as a reopen; an unknown
		// status or any other transition leaves the technician untouched.
		if (oldStatus == null || newStatus == null || HdServiceDeskUtil.getInstance().getIsPending(oldStatus)
				|| !HdServiceDeskUtil.getInstance().getIsPending(newStatus))
		{
			return;
		}
		JSONObject tech = newBean.optJSONObject("technician");
		if (tech == null || !tech.has("id"))
		{
			return;
		}
		// The technician is looked up through the request entity's technician reference, so the
		// lookup follows whatever entity that field points to.
		JSONObject data = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("request").getFieldByName("technician").getRefEntity(), tech.getLong("id"));
		// A record that cannot be read is treated like an inactive one, while a record without a
		// status key keeps its technician.
		if (data == null || (data.has("status") && !"ACTIVE".equalsIgnoreCase(data.optString("status"))))
		{
			LOGGER.log(Level.INFO, "Technician {0} is not active; removed from reopened request {1}", new Object[] { tech.opt("id"), newBean.getId() });
			newBean.put("technician", JSONObject.NULL);
		}
	}

	/**
	 * A business rule may not complete a request that has no resolution: the status the rules
	 * set is then put back to the one before the rules, with a warning.
	 */
	public void validateStatusChangeinBR(WorkOrder bean, Long statusFromBR, Long statusBeforeBR, EntityEvent event) throws Exception
	{
		// Nothing to check when the rules set no status, left it unchanged, or set a pending one;
		// only a move to a non-pending status needs a resolution.
		if (statusFromBR == null || statusFromBR.equals(statusBeforeBR) || HdServiceDeskUtil.getInstance().getIsPending(statusFromBR))
		{
			return;
		}
		String resolution = bean.getResolution();
		// With no earlier status to fall back on, the rules' status is kept even without a
		// resolution.
		if ((resolution == null || resolution.trim().isEmpty()) && statusBeforeBR != null)
		{
			bean.put("status", new JSONObject().put("id", statusBeforeBR));
			// A bean without an id is a new request, so the message key for new requests is
			// chosen; the id is still passed as the argument, null in that case.
			WorkOrderAPIUtil.getInstance().addWarningMessageToResponse(bean.getId() == null ? "api.request.status.br.resolution.required.new" : "api.request.status.br.resolution.required", new Object[] { bean.getId() });
		}
	}

	/** A changed status notifies the requester. */
	public void invokePostDBHandlingForUpdate(WorkOrder bean, DataObject newDO, EntityEvent event) throws Exception
	{
		Long newStatus = statusId(bean);
		// The old bean comes from the event; when it or its status is missing, oldStatus is null
		// and any new status counts as a change.
		Long oldStatus = statusId((WorkOrder) event.old_ro_beanobj);
		if (newStatus != null && !newStatus.equals(oldStatus))
		{
			WorkOrderAPIUtil.getInstance().processStatusRelatedNotifications(bean, event);
		}
	}

	public void handleTaskOperations(Long workOrderId, WorkOrder bean, EntityEvent event, WorkOrderTransientObject woTransObj)
			throws Exception
	{
		WorkOrderAPIUtil.getInstance().handleTaskOperations(workOrderId, bean, event, woTransObj);
	}
}
