/*
 * Turns the schedule changes a request left in its transient value into maintenance history. The
 * value may be a FieldDiff list or a JSON object, and both forms become FieldDiff entries. These
 * go to ProjectAssociationUtil as one scheduler_update entry keyed by the maintenance id as
 * WORKORDERID.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.utils.project.ProjectAssociationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Schedule history of maintenances: the schedule changes a request recorded (transient value
 * "schedulerFieldDiff": a list of FieldDiff, or a JSON object {field: {old, new}}) are written
 * as one "scheduler_update" history entry of the maintenance (SWorkOrderHistory /
 * SWorkOrderHistoryDiff, column WORKORDERID).
 */
public class MaintenanceUtil
{
	private static final MaintenanceUtil INSTANCE = new MaintenanceUtil();

	public static MaintenanceUtil getInstance()
	{
		return INSTANCE;
	}

	public void handleMaintenanceScheduleHistory(APIRequest apiRequest) throws Exception
	{
		Object value = apiRequest.getTransientValue("schedulerFieldDiff");
		List<FieldDiff> diffs = new ArrayList<FieldDiff>();
		if (value instanceof List)
		{
			for (Object d : (List) value)
			{
				if (d instanceof FieldDiff)
				{
					diffs.add((FieldDiff) d);
				}
			}
		}
		else if (value instanceof JSONObject)
		{
			JSONObject json = (JSONObject) value;
			for (String key : json.keySet())
			{
				JSONObject d = json.optJSONObject(key);
				// A key whose value is an object gives its old and new values. Any other value
				// becomes the new value with old null, so {"frequency": "daily"} becomes
				// FieldDiff(frequency, null, daily).
				diffs.add(new FieldDiff(key, d == null ? null : d.opt("old"), d == null ? json.opt(key) : d.opt("new")));
			}
		}
		if (diffs.isEmpty())
		{
			return;
		}
		ProjectAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, diffs, "scheduler_update",
				new JSONObject().put("WORKORDERID", apiRequest.entityId), "SWorkOrderHistory", "SWorkOrderHistoryDiff");
		// The transient value is removed only after the entry is written, so when there is nothing
		// to record it stays on the request.
		apiRequest.removeTransientValue("schedulerFieldDiff");
	}
}
