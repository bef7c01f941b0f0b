/*
 * Creates task-engine schedules for Zia training and runs them through TrainingTask. Each
 * scheduling call first builds a TaskContext with context(). That call stores a new Schedule row
 * and a new AI_Task_Input row, with ids from nextId, and then the context goes to the engine,
 * which engine() starts on demand. Calendar and periodic scheduling bind the context to one job.
 * The module schedules instead set ALL_MODULES, so each run walks the enabled modules itself, and
 * addModuleSchedule skips any name the engine already holds.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskEngine;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Schedules Zia training on the task engine. A schedule is a Schedule row (SCHEDULE_ID,
 * SCHEDULE_NAME) and, for a training job, an AI_Task_Input row (INSTANCE_ID, JOBID, USERID) that
 * AITrainingUtil reads when the task runs. The accuracy and update schedules run for every enabled
 * module (AI_Module rows with ACTION_ENABLED) with that module's training job.
 */
public final class TrainingScheduler {

	private static final Logger logger = Logger.getLogger(TrainingScheduler.class.getName());
	/**
	 * These names are also the task names of the module schedules, because context() adds no job
	 * suffix when jobId is null, so isScheduled(name) finds them.
	 */
	static final String ACCURACY = "AIAccuracySchedule", UPDATE = "AIUpdateSchedule", DAILY_UPDATE = "AIDailyUpdateSchedule";

	private TrainingScheduler() {
	}

	/** The task the engine runs: one training job, or (no job) the operation for every enabled module. */
	public static class TrainingTask implements Task {
		@Override
		public void executeTask(TaskContext context) throws Exception {
			String operation = String.valueOf(context.getProperty("OPERATION"));
			// Contexts built for one job by calendar or periodic scheduling lack ALL_MODULES and
			// are handed over whole; module schedules fall through to the loop.
			if (context.getProperty("ALL_MODULES") == null) {
				AITrainingUtil.handleTrainingJob(context, operation);
				return;
			}
			// The enabled modules are read at every run, so enabling or disabling a module changes
			// later runs without rescheduling; a module without a training job is skipped.
			for (Row module : DataAccessUtil.rows(DataAccessUtil.getInstance().get("AI_Module", DataAccessUtil.eq("AI_Module", "ACTION_ENABLED", Boolean.TRUE)), "AI_Module")) {
				Long jobId = AIUtil.getTrainingJobID((Long) module.get("MODULEID"));
				if (jobId != null) {
					AITrainingUtil.handleTrainingJob(jobId, operation);
				}
			}
		}

		@Override
		public void stopTask() {
			logger.log(Level.INFO, "Zia training task asked to stop");
		}
	}

	/**
	 * Both rows reach the database in one add before the engine sees the context; only the
	 * Task_Input row built afterwards, with the same instance id, travels with the task.
	 */
	private static TaskContext context(Long jobId, String scheduleName, String operation, boolean allModules) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_ID", nextId("Schedule", "SCHEDULE_ID"));
		schedule.set("SCHEDULE_NAME", scheduleName);
		dobj.addRow(schedule);
		Row input = new Row("AI_Task_Input");
		input.set("INSTANCE_ID", nextId("AI_Task_Input", "INSTANCE_ID"));
		input.set("JOBID", jobId);
		input.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		dobj.addRow(input);
		DataAccessUtil.getInstance().add(dobj);
		Long instanceId = (Long) input.get("INSTANCE_ID");
		DataObject taskInput = DataAccessUtil.getInstance().constructDataObject();
		Row taskRow = new Row("Task_Input");
		taskRow.set("INSTANCE_ID", instanceId);
		taskInput.addRow(taskRow);
		HashMap<String, Object> props = new HashMap<>();
		props.put("OPERATION", operation);
		if (allModules) {
			props.put("ALL_MODULES", Boolean.TRUE);
		}
		// A job id is appended so that contexts of different jobs under one schedule name differ,
		// e.g. AITrainingSchedule_42; with a null job the name is the schedule name alone.
		String taskName = scheduleName + (jobId == null ? "" : "_" + jobId);
		return new TaskContext(taskName, (Long) schedule.get("SCHEDULE_ID"), instanceId, taskInput, props);
	}

	/** One more than the largest value of the column. */
	private static synchronized Long nextId(String table, String column) throws Exception {
		// Starting at 0 makes an empty table, or one with no numeric values, yield 1; synchronized
		// orders only the callers inside this class, and each call scans the whole table.
		long max = 0;
		for (Row r : DataAccessUtil.rows(DataAccessUtil.getInstance().get(table, null), table)) {
			if (r.get(column) instanceof Number) {
				max = Math.max(max, ((Number) r.get(column)).longValue());
			}
		}
		return max + 1;
	}

	private static TaskEngine engine() {
		TaskEngine engine = TaskEngine.getInstance();
		// The engine is started lazily, so scheduling works even when nothing has started it yet.
		if (!engine.isRunning()) {
			engine.start();
		}
		return engine;
	}

	/**
	 * Schedules a job by calendar. scheduler: "type" ("Once", "Daily" or "Weekly"), "date"
	 * (dd-MM-yyyy, for Once), "hour" and "minutes". A time already past runs Once at once, and the
	 * repeating types from their next occurrence.
	 */
	public static void handleCalendarScheduling(Long jobId, JSONObject scheduler, String scheduleName) throws Exception {
		String type = scheduler.optString("type", "Once");
		Calendar at = Calendar.getInstance();
		// Without a date the calendar keeps today's date; the hour defaults to the current hour
		// and the minutes to 0.
		if (scheduler.has("date")) {
			at.setTime(new SimpleDateFormat("dd-MM-yyyy").parse(scheduler.getString("date")));
		}
		at.set(Calendar.HOUR_OF_DAY, scheduler.optInt("hour", at.get(Calendar.HOUR_OF_DAY)));
		at.set(Calendar.MINUTE, scheduler.optInt("minutes", 0));
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		long now = System.currentTimeMillis();
		String operation = scheduler.optString("operation", "create");
		TaskContext ctx = context(jobId, scheduleName, operation, false);
		if ("Once".equalsIgnoreCase(type)) {
			// A past time gives a negative delay, which Math.max turns into 0, so the task runs at
			// once.
			engine().scheduleOnce(TrainingTask.class.getName(), ctx, Math.max(0, at.getTimeInMillis() - now), TimeUnit.MILLISECONDS);
		} else {
			long period = "Weekly".equalsIgnoreCase(type) ? TimeUnit.DAYS.toMillis(7) : TimeUnit.DAYS.toMillis(1);
			long first = at.getTimeInMillis();
			// Example: Daily at 09:00 requested at 10:00 starts from today 09:00, which is past,
			// so one period is added and the first run waits 23 hours.
			while (first < now) {
				first += period;
			}
			engine().schedulePeriodic(TrainingTask.class.getName(), ctx, first - now, period, TimeUnit.MILLISECONDS);
		}
		logger.log(Level.INFO, "Training job {0} scheduled ({1}) at {2}", new Object[]{jobId, type, new Date(at.getTimeInMillis())});
	}

	/** Schedules a job every "time_period" units of "unit" (minutes, hours or days; default hours). */
	public static void handlePeriodicScheduling(Long jobId, JSONObject scheduler) throws Exception {
		// The defaults give a 24-hour period; the first run comes one full period after
		// scheduling, since the same value is the initial delay.
		long period = scheduler.optLong("time_period", 24);
		if (period <= 0) {
			throw new IllegalArgumentException("The training period must be positive");
		}
		TimeUnit unit;
		switch (scheduler.optString("unit", "hours").toLowerCase()) {
			case "minutes": unit = TimeUnit.MINUTES; break;
			case "days": unit = TimeUnit.DAYS; break;
			// Any unit other than minutes or days, including seconds or a misspelling, falls back
			// to hours.
			default: unit = TimeUnit.HOURS;
		}
		TaskContext ctx = context(jobId, "AITrainingSchedule", scheduler.optString("operation", "update"), false);
		engine().schedulePeriodic(TrainingTask.class.getName(), ctx, period, period, unit);
	}

	private static void addModuleSchedule(String name, String operation, long periodHours) throws Exception {
		TaskEngine engine = engine();
		// An existing schedule of this name is left as it is, so a changed interval or operation
		// is not applied to it.
		if (engine.isScheduled(name)) {
			return;
		}
		engine.schedulePeriodic(TrainingTask.class.getName(), context(null, name, operation, true), periodHours, periodHours, TimeUnit.HOURS);
		logger.log(Level.INFO, "Schedule {0} added, every {1} hours", new Object[]{name, periodHours});
	}

	/** Daily re-check of the models (operation "accuracy"). */
	public static void addAIAccuracySchedule() throws Exception {
		addModuleSchedule(ACCURACY, "accuracy", 24);
	}

	/** Retraining every "update_schedule_interval" hours (AI property, default 24). */
	public static void addAIUpdateSchedule() throws Exception {
		String interval = AIUtil.getAIProperty("update_schedule_interval");
		// Spaces around the property value are trimmed, e.g. " 12 " gives every 12 hours; a
		// non-numeric value makes parseLong throw, and nothing is scheduled.
		addModuleSchedule(UPDATE, "update", interval == null ? 24 : Long.parseLong(interval.trim()));
	}

	/** Daily retraining. */
	public static void addAIDailyUpdateSchedule() throws Exception {
		// This schedule has its own name, so it can run alongside the update schedule, which has
		// the same operation.
		addModuleSchedule(DAILY_UPDATE, "update", 24);
	}
}
