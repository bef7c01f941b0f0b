/*
 * Exercises release tasks: the system user adds a task at stage 3 and lists it, while other
 * callers meet the release licence refusal. The listing relies on the task added just before it in
 * the same test, so the first task listed is expected to be that new one.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Release tasks (/releases/{id}/tasks) through ReleaseTaskHandler. */
class ReleaseTaskHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void theSystemUserAddsAndListsTasks() throws Exception {
		JSONObject task = asSystemUser(() -> call("POST", "/releases/1/tasks", "{\"task\":{\"title\":\"Prepare servers\",\"stage\":{\"id\":3}}}")).getJSONObject("task");
		// A new task starts with status Open, although no status was sent.
		assertEquals("Open", task.getString("status"));
		JSONObject list = asSystemUser(() -> call("GET", "/releases/1/tasks", null));
		assertEquals("Prepare servers", list.getJSONArray("tasks").getJSONObject(0).getString("title"));
	}

	@Test
	void otherUsersAreHeldByTheReleaseLicence() throws Exception {
		assertTrue(message(call("GET", "/releases/1/tasks", null)).getString("message").contains("Release module is not enabled"));
	}
}
