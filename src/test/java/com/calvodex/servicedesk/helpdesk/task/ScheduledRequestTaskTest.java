/*
 * Creates maintenance schedules with various settings and runs ScheduledRequestTask on the task
 * engine. Each schedule's request events must show a request only when the schedule is enabled and
 * due, and only once per occurrence. schedule posts a schedule for template 1. runTask starts the
 * task under a fresh name and waits until it has finished. generated reads the request events, and
 * the test then looks at the tasks, task metadata and history of a generated request.
 */
package com.calvodex.servicedesk.helpdesk.task;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ScheduledRequestTask on the task engine: due, enabled schedules (without a start time: from their
 * creation; weekly: on their days) generate their requests, with the tasks of their template, once per
 * occurrence.
 */
class ScheduledRequestTaskTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * putOpt leaves weekly and start_time out of the payload when they are null. The toner
	 * schedule relies on this, so that its start counts from its creation.
	 */
	private static long schedule(String subject, boolean enabled, Long start, String frequency, String weekly) throws Exception {
		return api("POST", "/api/v3/maintenance_requests", new JSONObject().put("request_maintenance", new JSONObject().put("subject", subject)
				.put("template", new JSONObject().put("id", 1)).put("frequency", frequency).put("is_enabled", enabled).putOpt("weekly", weekly)
				.putOpt("start_time", start == null ? null : new JSONObject().put("value", start)))).getJSONObject("request_maintenance").getLong("id");
	}

	private static JSONArray generated(long schedule) throws Exception {
		return api("GET", "/api/v3/maintenance_requests/" + schedule, null).getJSONObject("request_maintenance").getJSONArray("request_events");
	}

	private static void runTask() throws Exception {
		// A nanoTime suffix keeps the second run's task name apart from the first, so scheduleOnce
		// is not given a name that is still scheduled.
		String name = "ScheduledRequestsNow" + System.nanoTime();
		TaskEngine.getInstance().scheduleOnce(ScheduledRequestTask.class.getName(), new TaskContext(name, null, null, null, null), 0, TimeUnit.MILLISECONDS);
		// Waits while the engine still lists the task, up to about five seconds.
		for (int i = 0; i < 50 && TaskEngine.getInstance().isScheduled(name); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	void dueSchedulesGenerateTheirRequestsWithTheTemplatesTasksOnce() throws Exception {
		// Maps task template 1 onto request template 1, together with Priority as a request
		// property of the task.
		api("POST", "/api/v3/request_templates/1/request_task_templates", new JSONObject(
				"{\"request_task_template\":{\"task_template\":{\"id\":1},\"request_properties\":{\"system_fields\":[{\"name\":\"Priority\"}]}}}"));
		// a task of the template's own (its title on the mapping, no task template)
		api("POST", "/api/v3/request_templates/1/request_task_templates", new JSONObject("{\"request_task_template\":{\"title\":\"Label the rack\"}}"));
		// The start is three seconds ahead, so the schedules are created before they fall due and
		// become due after the sleep below.
		long start = System.currentTimeMillis() + 3000;
		// Day names come from the start instant, in English and lower case. For example, a start
		// on a Monday gives "monday" for today and "tuesday" for tomorrow.
		String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date(start)).toLowerCase();
		String tomorrow = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date(start + 86400_000L)).toLowerCase();
		long backup = schedule("Daily backup check", true, start, "daily", null);
		long toner = schedule("Toner check", true, null, "daily", null);
		// This weekly schedule lists only today's name, while the next one lists only tomorrow's
		// and so is not due.
		long weekly = schedule("Weekly patch", true, start, "weekly", "{\"days\":[\"" + today + "\"]}");
		long otherDay = schedule("Weekly report", true, start, "weekly", "{\"days\":[\"" + tomorrow + "\"]}");
		long suspended = schedule("Suspended check", false, start, "daily", null);
		// An hour-later start is not reached by the time the task runs.
		long later = schedule("Later check", true, start + 3600_000, "daily", null);
		// Sleeps until the start instant; Math.max keeps the delay from going negative.
		Thread.sleep(Math.max(0, start - System.currentTimeMillis()));
		// Running the task twice for the same occurrence must still leave exactly one request per
		// due schedule.
		runTask();
		runTask();
		assertEquals(1, generated(backup).length());
		assertEquals(1, generated(toner).length());
		assertEquals(1, generated(weekly).length());
		assertEquals(0, generated(otherDay).length());
		assertEquals(0, generated(suspended).length());
		assertEquals(0, generated(later).length());
		String request = generated(backup).getJSONObject(0).getString("id");
		JSONArray tasks = api("GET", "/api/v3/requests/" + request + "/tasks", null).getJSONArray("request_tasks");
		// The task from task template 1 comes first, with that template's title, and the
		// template's own titled task comes second.
		assertEquals("Check cabling", tasks.getJSONObject(0).getString("title"));
		assertEquals("Label the rack", tasks.getJSONObject(1).getString("title"));
		// the task keeps its task template, so it shows the request properties of the template's mapping
		assertTrue(api("GET", "/api/v3/requests/" + request + "/tasks/" + tasks.getJSONObject(0).getString("id") + "/metainfo", null)
				.getJSONObject("request_task").getJSONObject("fields").getJSONObject("request").getJSONObject("fields").has("priority"));
		JSONArray history = api("GET", "/api/v3/maintenance_requests/" + backup + "/history", null).getJSONArray("history");
		// The newest history entry is last, and it names the generated request.
		assertEquals("Request created: " + request, history.getJSONObject(history.length() - 1).getString("description"));
	}
}
