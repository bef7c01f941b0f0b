/*
 * Exercises worklogs on tasks and requests over the v3 API, including the notification mail queued
 * for a task's owner. The store is started once, and server.home points at a fresh temp directory
 * before any test. The queued mail is written as a file under mail/outbox there, and
 * mailWithSubject polls that folder. Tests find mails by subject rather than counting them, since
 * all tests share one outbox. Request worklogs are also checked for the first-response mark,
 * copying to linked requests, and updates through the worklog's own path.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Worklogs of tasks through the v3 API: WorklogListener's short description and the task-notification job it queues. */
class WorklogListenerTest {
	/**
	 * Temp directory set as server.home for the whole class; its mail/outbox folder is where
	 * queued mails land.
	 */
	private static Path home;

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
		home = Files.createTempDirectory("worklog-home");
		// Set before any test adds a worklog, so the mail job writes under this directory.
		System.setProperty("server.home", home.toString());
	}

	@AfterAll
	static void stop() {
		// Only the property is cleared; the temp directory and its mails stay on disk.
		System.clearProperty("server.home");
	}

	/**
	 * owner may be an object with an id or JSONObject.NULL, which sends an explicit null owner.
	 */
	static long addTask(String title, Object owner) throws Exception {
		JSONObject task = new JSONObject().put("title", title).put("owner", owner);
		// Tasks are added at /api/v3/tasks, outside any request, and the new task's id is
		// returned.
		return api("POST", "/api/v3/tasks", new JSONObject().put("task", task)).getJSONObject("task").getLong("id");
	}

	static JSONObject addWorklog(long taskId, String description) throws Exception {
		// Owner 1 is always set, because a worklog without an owner is refused with 4012, as the
		// second test shows.
		JSONObject wl = new JSONObject().put("description", description).put("owner", new JSONObject().put("id", 1));
		// Returns the whole reply, not just the worklog, so callers can read response_status.
		return api("POST", "/api/v3/tasks/" + taskId + "/worklogs", new JSONObject().put("task_worklog", wl));
	}

	private static String mailWithSubject(String subject) throws Exception {
		// Each outbox file is read whole, and a mail matches when its text contains the subject
		// anywhere.
		File outbox = new File(home.toFile(), "mail/outbox");
		// Polls up to 50 times with 100 ms pauses, about five seconds, because the mail comes from
		// a queued job after the API call returns; null means nothing matched in that time.
		for (int i = 0; i < 50; i++) {
			File[] mails = outbox.listFiles();
			// listFiles gives null while the outbox does not exist yet, and the loop then just
			// waits.
			for (int j = 0; mails != null && j < mails.length; j++) {
				String text = Files.readString(mails[j].toPath());
				if (text.contains(subject)) {
					return text;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void worklogOnTaskGetsShortDescriptionAndQueuesTaskNotification() throws Exception {
		long taskId = addTask("Replace disk", new JSONObject().put("id", 1));
		// The italic tags and the ampersand show how markup other than line breaks is treated in
		// short_description.
		JSONObject added = addWorklog(taskId, "Swapped <i>disk</i> & fan<br>then rebooted");
		assertEquals(2000, added.getJSONObject("response_status").getInt("status_code"));
		// Only the line breaks survive as markup; other text is HTML-encoded.
		assertEquals("Swapped disk &amp; fan<br/>then rebooted", added.getJSONObject("task_worklog").getString("short_description"));
		// The subject is the notification name followed by the task title.
		String mail = mailWithSubject("Notify_Task_Worklog: Replace disk");
		// The mail must carry the address of user 1, the task's owner.
		assertTrue(mail != null && mail.contains("admin@example.com"));
	}

	@Test
	void taskWithoutOwnerSendsNoNotificationAndMissingOwnerIsRefused() throws Exception {
		// JSONObject.NULL sends the owner as null, giving a task with no owner.
		long taskId = addTask("Unowned task", JSONObject.NULL);
		assertEquals(2000, addWorklog(taskId, "").getJSONObject("response_status").getInt("status_code"));
		// Waits half a second first so a wrongly queued mail has time to appear; mailWithSubject
		// then polls about five more seconds before returning null.
		Thread.sleep(500);
		assertEquals(null, mailWithSubject("Unowned task"));
		// Without an owner the worklog is refused with 4012.
		JSONObject noOwner = api("POST", "/api/v3/tasks/" + taskId + "/worklogs", new JSONObject("{\"task_worklog\":{\"description\":\"x\"}}"));
		assertEquals(4012, noOwner.getJSONObject("response_status").getInt("status_code"));
		// Task 99999 does not exist, so the worklog is refused with 4007.
		JSONObject wrongTask = addWorklog(99999, "x");
		assertEquals(4007, wrongTask.getJSONObject("response_status").getInt("status_code"));
		// An empty description leaves short_description unset.
		assertTrue(api("GET", "/api/v3/tasks/" + taskId + "/worklogs", null).getJSONArray("task_worklogs").getJSONObject(0).isNull("short_description"));
	}

	@Test
	void requestWorklogMarksTheFirstResponseOnce() throws Exception {
		long id = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Printer jam\"}}")).getJSONObject("request").getLong("id");
		// The same body is posted twice; mark_first_response asks for responded_time to be set.
		JSONObject wl = new JSONObject("{\"request_worklog\":{\"description\":\"Checked\",\"owner\":{\"id\":1},\"mark_first_response\":true}}");
		assertEquals(2000, api("POST", "/api/v3/requests/" + id + "/worklogs", wl).getJSONObject("response_status").getInt("status_code"));
		// responded_time is read as the string in its value field and compared later as text.
		String responded = api("GET", "/api/v3/requests/" + id, null).getJSONObject("request").getJSONObject("responded_time").getString("value");
		// The short pause makes a second mark, had one happened, carry a later time and differ
		// from the first.
		Thread.sleep(5);
		assertEquals(2000, api("POST", "/api/v3/requests/" + id + "/worklogs", wl).getJSONObject("response_status").getInt("status_code"));
		assertEquals(responded, api("GET", "/api/v3/requests/" + id, null).getJSONObject("request").getJSONObject("responded_time").getString("value"));
		// Request 99999 does not exist, so the worklog is refused with 4007.
		assertEquals(4007, api("POST", "/api/v3/requests/99999/worklogs", wl).getJSONObject("response_status").getInt("status_code"));
	}

	@Test
	void requestWorklogIsAddedToTheLinkedRequestsToo() throws Exception {
		long main = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Main\"}}")).getJSONObject("request").getLong("id");
		long other = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Other\"}}")).getJSONObject("request").getLong("id");
		// The link is made from other to main, yet main's _link_requests lists other, so the link
		// shows from both sides.
		api("POST", "/api/v3/requests/" + other + "/request_links", new JSONObject().put("request_link", new JSONObject().put("linked_request", new JSONObject().put("id", main))));
		assertEquals(other, api("GET", "/api/v3/requests/" + main + "/_link_requests", null).getJSONArray("link_requests").getJSONObject(0).getJSONObject("linked_request").getLong("id"));
		// add_time_for_linked_requests copies the worklog to every linked request.
		JSONObject wl = new JSONObject("{\"request_worklog\":{\"description\":\"Both\",\"owner\":{\"id\":1},\"add_time_for_linked_requests\":true}}");
		assertEquals(2000, api("POST", "/api/v3/requests/" + main + "/worklogs", wl).getJSONObject("response_status").getInt("status_code"));
		assertEquals("Both", api("GET", "/api/v3/requests/" + other + "/worklogs", null).getJSONArray("request_worklogs").getJSONObject(0).getString("short_description"));
		// the link flags both requests, and a copied worklog goes no further
		assertEquals(2000, api("POST", "/api/v3/requests/" + other + "/worklogs", wl).getJSONObject("response_status").getInt("status_code"));
		// Main holds its own worklog plus the one copied from other's post; other's copy was not
		// sent back, so the count is two.
		assertEquals(2, api("GET", "/api/v3/requests/" + main + "/worklogs", null).getJSONArray("request_worklogs").length());
		// The link's id is read from main's side and then used to delete it under other.
		long link = api("GET", "/api/v3/requests/" + main + "/_link_requests", null).getJSONArray("link_requests").getJSONObject(0).getLong("id");
		api("DELETE", "/api/v3/requests/" + other + "/request_links/" + link, null);
		// With its only link gone, main's has_linked_requests is false again.
		assertFalse(api("GET", "/api/v3/requests/" + main, null).getJSONObject("request").getBoolean("has_linked_requests"));
	}

	@Test
	void worklogUpdatedAtItsOwnPathIsUpdatedUnderItsRequest() throws Exception {
		long id = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Slow VPN\"}}")).getJSONObject("request").getLong("id");
		// Start and end are epoch milliseconds 3600000 apart, one hour, so the later end time can
		// be checked against the start.
		JSONObject wl = new JSONObject("{\"request_worklog\":{\"description\":\"Checked\",\"owner\":{\"id\":1},\"start_time\":{\"value\":1700000000000},\"end_time\":{\"value\":1700003600000}}}");
		long worklog = api("POST", "/api/v3/requests/" + id + "/worklogs", wl).getJSONObject("request_worklog").getLong("id");
		// The worklog is updated at /api/v3/worklogs with the worklog envelope, not under its
		// request.
		assertEquals(2000, api("PUT", "/api/v3/worklogs/" + worklog, new JSONObject("{\"worklog\":{\"description\":\"Reset <b>tunnel</b>\"}}")).getJSONObject("response_status").getInt("status_code"));
		// search_criteria is a single object here, not an array, and filters the generic worklog
		// list by id.
		JSONObject criteria = new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"id\",\"condition\":\"is\",\"value\":" + worklog + "}}}");
		// Bold tags are dropped from short_description and their text is kept.
		assertEquals("Reset tunnel", api("GET", "/api/v3/worklogs", criteria).getJSONArray("worklogs").getJSONObject(0).getString("short_description"));
		assertEquals("Reset tunnel", api("GET", "/api/v3/requests/" + id + "/worklogs", null).getJSONArray("request_worklogs").getJSONObject(0).getString("short_description"));
		// an end before the start is refused there as under the request
		JSONObject early = api("PUT", "/api/v3/worklogs/" + worklog, new JSONObject("{\"worklog\":{\"end_time\":{\"value\":1690000000000}}}"));
		assertEquals(4001, early.getJSONObject("response_status").getInt("status_code"));
		// The error names end_time as the field at fault.
		assertEquals("end_time", early.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
	}
}
