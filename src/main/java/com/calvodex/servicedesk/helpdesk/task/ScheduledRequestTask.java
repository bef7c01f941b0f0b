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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the scheduled requests that are due: each enabled schedule (MaintenanceDetails: ISENABLED,
 * STARTTIME, FREQUENCY) whose latest occurrence up to now (the start time, repeated daily, weekly,
 * monthly or yearly) is later than its last run (LASTRUNTIME) generates its request once, through the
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
		DataObject due = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(TABLE, "STARTTIME"), now, QueryConstants.LESS_EQUAL)));
		List<Row> schedules = new ArrayList<>();
		for (Iterator<Row> it = due.containsTable(TABLE) ? due.getRows(TABLE) : null; it != null && it.hasNext(); ) {
			schedules.add(it.next());
		}
		for (Row schedule : schedules) {
			long occurrence = getLatestOccurrence(((Number) schedule.get("STARTTIME")).longValue(), (String) schedule.get("FREQUENCY"), now);
			Object lastRun = schedule.get("LASTRUNTIME");
			if (lastRun != null && occurrence <= ((Number) lastRun).longValue()) {
				continue;
			}
			schedule.set("LASTRUNTIME", occurrence);
			due.updateRow(schedule);
			DataAccess.update(due);
			generate((Long) schedule.get("WORKORDERID"), (Long) schedule.get("CREATEDBYID"));
		}
	}

	/** The latest time, up to now, of the start repeated by the frequency ("once" or unknown: the start only). */
	long getLatestOccurrence(long start, String frequency, long now) {
		int field = "daily".equals(frequency) ? Calendar.DAY_OF_MONTH : "weekly".equals(frequency) ? Calendar.WEEK_OF_YEAR
				: "monthly".equals(frequency) ? Calendar.MONTH : "yearly".equals(frequency) ? Calendar.YEAR : -1;
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(start);
		long latest = start;
		for (int steps = 1; field >= 0 && next.getTimeInMillis() <= now; steps++) {
			latest = next.getTimeInMillis();
			next.setTimeInMillis(start);
			next.add(field, steps);
		}
		return latest;
	}

	private void generate(Long scheduleId, Long creator) {
		try {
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
			MDHThreadLocal.removeHelpdesk();
		}
	}

	@Override
	public void stopTask() {
		LOGGER.log(Level.INFO, "ScheduledRequests ---> stopTask() called ... ");
	}
}
