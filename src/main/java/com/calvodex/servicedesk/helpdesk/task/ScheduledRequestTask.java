/*
 * Reads all enabled schedules and works out, for each, the latest occurrence up to now. When that
 * occurrence is newer than the last run, it is recorded as LASTRUNTIME and generate is called.
 * Runs are serialised on the class, so overlapping runs cannot both treat one occurrence as new.
 * generate logs its own errors, so one failing schedule does not stop the loop.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the scheduled requests that are due: each enabled schedule (MaintenanceDetails: ISENABLED,
 * STARTTIME, FREQUENCY, WEEKLY, REPEATEND) whose latest occurrence up to now is later than its last
 * run (LASTRUNTIME) generates its request once, through the
 * schedule's generate_request operation as the user who created it.
 */
public class ScheduledRequestTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(ScheduledRequestTask.class.getName());
	private static final String TABLE = "MaintenanceDetails";

	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		// one run at a time, so that an occurrence is generated once
		synchronized (ScheduledRequestTask.class) {
			runDue();
		}
	}

	private void runDue() throws Exception {
		long now = System.currentTimeMillis();
		DataObject due = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		List<Row> schedules = new ArrayList<>();
		// Rows are collected first, so updateRow and the update below run only after the iteration
		// over the DataObject has ended.
		for (Iterator<Row> it = due.containsTable(TABLE) ? due.getRows(TABLE) : null; it != null && it.hasNext(); ) {
			schedules.add(it.next());
		}
		for (Row schedule : schedules) {
			long occurrence = getLatestOccurrence(schedule, now);
			Object lastRun = schedule.get("LASTRUNTIME"), created = schedule.get("CREATEDTIME");
			// occurrences before the schedule was made are not run
			if (occurrence < 0 || lastRun != null && occurrence <= ((Number) lastRun).longValue() || created != null && occurrence < ((Number) created).longValue()) {
				// Skipped are -1 (nothing due yet) and an occurrence at or before LASTRUNTIME,
				// which has already been generated.
				continue;
			}
			// The run time is saved before generating, so an occurrence whose generation fails is
			// not tried again on a later run.
			schedule.set("LASTRUNTIME", occurrence);
			due.updateRow(schedule);
			DataAccess.update(due);
			generate((Long) schedule.get("WORKORDERID"), (Long) schedule.get("CREATEDBYID"));
		}
	}

	/**
	 * The latest occurrence up to now (-1: none yet): from the start time (without one, the creation
	 * time), repeated by the frequency ("once" or unknown: the start only); weekly on the days of the
	 * "weekly" setting ({"days": [...], "time": {"hours", "minutes"}}), else every 7 days; the repeat
	 * end ({"type": "after", "count": n} or {"type": "on", "date": {"value": ms}}) ends the series.
	 */
	long getLatestOccurrence(Row schedule, long now) {
		Object startValue = schedule.get("STARTTIME") != null ? schedule.get("STARTTIME") : schedule.get("CREATEDTIME");
		String frequency = (String) schedule.get("FREQUENCY");
		JSONObject weekly = json(schedule.get("WEEKLY")), end = json(schedule.get("REPEATEND"));
		JSONArray days = "weekly".equals(frequency) && weekly != null ? weekly.optJSONArray("days") : null;
		// Weekly with a day list steps one day at a time and filters by weekday. Weekly without a
		// day list steps whole weeks. A field of -1 (once or unknown) checks only the first
		// occurrence.
		int field = days != null || "daily".equals(frequency) ? Calendar.DAY_OF_MONTH : "weekly".equals(frequency) ? Calendar.WEEK_OF_YEAR
				: "monthly".equals(frequency) ? Calendar.MONTH : "yearly".equals(frequency) ? Calendar.YEAR : -1;
		// The series is cut at the earlier of now and the "on" end date. An "on" end whose date
		// has no value keeps now.
		long limit = end != null && "on".equalsIgnoreCase(end.optString("type")) && end.optJSONObject("date") != null
				? Math.min(now, end.getJSONObject("date").optLong("value", now)) : now;
		// An "after" end without a count gives 0, so the loop never runs and -1 results.
		int left = end != null && "after".equalsIgnoreCase(end.optString("type")) ? end.optInt("count") : Integer.MAX_VALUE;
		if (startValue == null) {
			return -1;
		}
		long start = ((Number) startValue).longValue();
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(start);
		// The weekly time moves the first occurrence to that hour and minute of the start day.
		// That can fall before the start, and the check below then skips it.
		if (days != null && weekly.optJSONObject("time") != null) {
			first.set(Calendar.HOUR_OF_DAY, weekly.getJSONObject("time").optInt("hours"));
			first.set(Calendar.MINUTE, weekly.getJSONObject("time").optInt("minutes"));
			first.set(Calendar.SECOND, 0);
			first.set(Calendar.MILLISECOND, 0);
		}
		Calendar next = (Calendar) first.clone();
		long latest = -1;
		// For example, days ["Monday","Friday"] become ["monday","friday"], and a weekday matches
		// only as a whole quoted name.
		String dayList = days == null ? null : days.toString().toLowerCase();
		for (int steps = 1; left > 0 && next.getTimeInMillis() <= limit; steps++) {
			String day = next.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).toLowerCase();
			// Only matching occurrences count against an "after" limit: with days ["monday"] and
			// count 2, the loop ends after the second Monday.
			if (next.getTimeInMillis() >= start && (dayList == null || dayList.contains("\"" + day + "\""))) {
				latest = next.getTimeInMillis();
				left--;
			}
			if (field < 0) {
				break;
			}
			// Each step adds to a fresh clone of the first occurrence rather than to the previous
			// one, so month ends do not drift. A start on the 31st gives the last day of a shorter
			// month, then the 31st again.
			next = (Calendar) first.clone();
			next.add(field, steps);
		}
		return latest;
	}

	private static JSONObject json(Object text) {
		// Only a String that starts with { after trimming is parsed. Anything else, null included,
		// counts as no setting, and malformed text after { throws JSONException.
		return text instanceof String && ((String) text).trim().startsWith("{") ? new JSONObject((String) text) : null;
	}

	private void generate(Long scheduleId, Long creator) {
		try {
			// Without a creator, the system user runs the operation.
			Long userId = creator != null ? creator : ServiceDeskUtil.getInstance().getSystemUser();
			MDHThreadLocal.setUserId(userId);
			APIRequest run = SDPAPIUtil.invokeConvenienceOperation("request_maintenance", scheduleId, "/maintenance_requests/" + scheduleId,
					EntityOperation.ADD, null, userId, "generate_request", null, false, false, false, false, null, true);
			if (!SDPAPIUtil.isAPICallSuccessfull(run)) {
				LOGGER.log(Level.WARNING, "Scheduled request {0} did not generate its request: {1}", new Object[]{scheduleId, run.er.getFirstFailure()});
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Scheduled request " + scheduleId + " failed", e);
		} finally {
			// In finally, so removeHelpdesk runs for failing calls as well, before the next
			// schedule is handled.
			MDHThreadLocal.removeHelpdesk();
		}
	}

	@Override
	public void stopTask() {
		LOGGER.log(Level.INFO, "ScheduledRequests ---> stopTask() called ... ");
	}
}
