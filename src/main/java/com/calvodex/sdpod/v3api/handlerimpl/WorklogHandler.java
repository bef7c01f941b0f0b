/*
 * Works out a worklog's time spent from its start and end times before the record is converted for
 * an add or an edit. It also reroutes an update made at the worklog's own path through the record
 * the worklog is logged on. convertToDO and updateDOForEdit both call fillTimeSpent first, so the
 * base handler always receives the filled-in time_spent. handleUpdate reads the stored row to find
 * the owner, hands the update to that owner's nested path, and then answers with the worklog as
 * this path renders it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * Handler of worklogs (time spent on a request, task, change or release). A worklog's time spent
 * is worked out from its start and end times when it is not given, and an end before the start is
 * refused.
 */
public class WorklogHandler extends DefaultEntityHandler {

	public WorklogHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// Runs before the base conversion, so the derived time_spent (and time_spent_in_millis) is
		// part of the bean that gets stored.
		fillTimeSpent(apiRequest);
		// a worklog copied to a linked request (WorklogListener's isFromLinkedRequest) is not copied on from there
		if (apiRequest.getTransientValue("isFromLinkedRequest") != null) {
			apiRequest.inputData.getCurrentBeanObject().put("add_time_for_linked_requests", false);
		}
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Same order as on add: the derived time is put into the input before the base handler
		// copies it onto the stored object.
		fillTimeSpent(apiRequest);
		super.updateDOForEdit(apiRequest, dobj);
	}

	/**
	 * A worklog updated at its own path (/worklogs/{id}) is updated under the record it is logged on (its change,
	 * request or task), so that the checks, the short description and the listeners of that path apply to it.
	 */
	@Override
	protected APIResult handleUpdate(APIRequest apiRequest) throws Exception {
		// The owner is only looked up for a top-level path with an id; under a parent entity, or
		// without an id, stored stays null and the base update runs.
		DataObject stored = entity.getParentEntity() != null || apiRequest.entityId == null ? null : getEntityDO(apiRequest.entityId);
		Row row = stored == null || !exists(stored) ? null : stored.getFirstRow(getTableName());
		// Owner columns are tried in this order (change, request, task), and the first non-null
		// one decides where the update is sent.
		for (String owner : new String[]{"change", "request", "task"}) {
			Object ownerId = row == null ? null : row.get(entity.getFieldByName(owner).getColumnName());
			if (ownerId != null) {
				Entity parent = Entity.getByName(owner);
				// The input is copied through toString, so the nested update works on its own
				// bean; the user, policy flags and internal flag are passed on unchanged.
				APIRequest underOwner = SDPAPIUtil.invokeUpdateAPI(parent.getChildByPath(entity.getPath()).getName(), apiRequest.entityId,
						"/" + parent.getPath() + "/" + ownerId + "/" + entity.getPath() + "/" + apiRequest.entityId,
						new JSONObject(apiRequest.inputData.getCurrentBeanObject().toString()), apiRequest.userId, apiRequest.requestPolicy.skipAuthorization,
						apiRequest.requestPolicy.skipBasicValidation, apiRequest.isInternalReq, apiRequest.requestPolicy.isImport, null, apiRequest.requestPolicy.fromClient, false);
				// A failure of the nested update is raised here, before any data is set on this
				// request's answer.
				throwFirstFailure(underOwner.er.getFirstFailure());
				// answered as this path renders a worklog, as its GET does
				apiRequest.er.setData(convertToJSON(apiRequest, getEntityDO(apiRequest.entityId)));
				// Messages of the nested update, such as success texts, are carried over to this
				// request's answer.
				apiRequest.er.getMessages().addAll(underOwner.er.getMessages());
				return new APIResult(apiRequest.er);
			}
		}
		// No owner column is set, or there is no stored row, so the worklog is updated as a plain
		// entity.
		return super.handleUpdate(apiRequest);
	}

	/** Sets time_spent {hours, minutes} (and its total in milliseconds) from start_time and end_time when only those are given. */
	protected void fillTimeSpent(APIRequest apiRequest) throws Exception {
		EntityBeanObject worklog = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
		if (worklog == null) {
			return;
		}
		Long start = millis(worklog.opt("start_time"));
		Long end = millis(worklog.opt("end_time"));
		// On update the record holds the stored values too: only a given start or end time is worked out again.
		if (start == null || end == null || !worklog.isUserGivenField("start_time") && !worklog.isUserGivenField("end_time")) {
			return;
		}
		// Equal start and end times pass and give a time spent of zero.
		if (end < start) {
			throw new SDPAPIException(4001, "end_time");
		}
		// A time_spent the caller gave is kept as it is; only a missing or null one is worked out.
		if (!worklog.isUserGivenField("time_spent") || worklog.isNull("time_spent")) {
			// Integer division drops leftover seconds. For example, start 0 and end 5,430,000 ms
			// give 90 minutes, stored as hours "1" and minutes "30".
			long minutes = (end - start) / 60000L;
			worklog.put("time_spent", new JSONObject().put("hours", String.valueOf(minutes / 60)).put("minutes", String.valueOf(minutes % 60)));
			// The total in milliseconds is only written when the entity defines that field.
			if (entity.getFieldByName("time_spent_in_millis") != null) {
				worklog.put("time_spent_in_millis", end - start);
			}
		}
	}

	/**
	 * Accepts {"value": ...}, a number, or a string of digits only. A negative or decimal string
	 * gives null, and then fillTimeSpent leaves the worklog unchanged.
	 */
	private static Long millis(Object value) {
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("value");
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value instanceof String && ((String) value).matches("\\d+") ? Long.valueOf((String) value) : null;
	}
}
