/*
 * Maps the names used in request maintenance history to message keys, in three fixed tables:
 * operations, edited fields and schedule frequencies.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Message keys of request maintenance history: operations, fields and schedule frequencies. */
public class MaintenanceConstants
{
	/**
	 * Each map is keyed by the API name; a name that is not listed gives null on lookup.
	 */
	public static final Map<String, String> OPERATION_DISPLAY_NAMES;
	public static final Map<String, String> FIELD_DISPLAY_NAMES;
	public static final Map<String, String> FREQUENCY_DISPLAY_NAMES;

	/**
	 * Each map is built in a local HashMap and then wrapped unmodifiable, so a put on any of the
	 * public maps throws UnsupportedOperationException.
	 */
	static
	{
		Map<String, String> ops = new HashMap<String, String>();
		ops.put("create", "maintenance.history.operation.create");
		ops.put("update", "maintenance.history.operation.update");
		ops.put("enable", "maintenance.history.operation.enable");
		ops.put("suspend", "maintenance.history.operation.suspend");
		ops.put("newrequest", "maintenance.history.operation.newrequest");
		ops.put("scheduler_update", "maintenance.history.operation.scheduleupdate");
		OPERATION_DISPLAY_NAMES = Collections.unmodifiableMap(ops);

		Map<String, String> fields = new HashMap<String, String>();
		fields.put("frequency", "maintenance.field.frequency");
		fields.put("start_time", "maintenance.field.start_time");
		fields.put("repeat_end", "maintenance.field.repeat_end");
		// "weekly", "monthly" and "yearly" appear here as field names and again in
		// FREQUENCY_DISPLAY_NAMES as frequency values, with different message keys, so the right
		// map has to be chosen.
		fields.put("weekly", "maintenance.field.weekly");
		fields.put("monthly", "maintenance.field.monthly");
		fields.put("yearly", "maintenance.field.yearly");
		fields.put("email_ids_to_notify", "maintenance.field.email_ids_to_notify");
		fields.put("service_approvers", "maintenance.field.service_approvers");
		FIELD_DISPLAY_NAMES = Collections.unmodifiableMap(fields);

		Map<String, String> freq = new HashMap<String, String>();
		freq.put("once", "maintenance.frequency.once");
		freq.put("daily", "maintenance.frequency.daily");
		freq.put("weekly", "maintenance.frequency.weekly");
		freq.put("monthly", "maintenance.frequency.monthly");
		freq.put("yearly", "maintenance.frequency.yearly");
		freq.put("periodic", "maintenance.frequency.periodic");
		FREQUENCY_DISPLAY_NAMES = Collections.unmodifiableMap(freq);
	}
}
