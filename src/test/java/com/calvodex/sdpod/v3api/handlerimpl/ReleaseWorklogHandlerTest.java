/*
 * Exercises release worklogs at two levels. Under a task, the worklog takes the task's stage.
 * Under the release itself, the stage sent is kept. Reading the release's worklogs as the default
 * caller meets the licence refusal, while the default caller's add under a task succeeds.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.release.ReleaseCalls.asSystemUser;
import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.message;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Release worklogs (/releases/{id}/worklogs and /releases/{id}/tasks/{id}/worklogs) through ReleaseWorklogHandler. */
class ReleaseWorklogHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void aWorklogOfAReleaseTaskTakesTheTasksStage() throws Exception {
		long taskId = asSystemUser(() -> call("POST", "/releases/1/tasks", "{\"task\":{\"title\":\"Rack servers\",\"stage\":{\"id\":3}}}")).getJSONObject("task").getLong("id");
		// The end is 7,200,000 milliseconds after the start, a two-hour span.
		JSONObject worklog = call("POST", "/releases/1/tasks/" + taskId + "/worklogs",
				"{\"worklog\":{\"description\":\"racked\",\"stage\":{\"id\":2},\"start_time\":{\"value\":\"1767225600000\"},\"end_time\":{\"value\":\"1767232800000\"}}}");
		assertEquals(2000, code(worklog));
		// Stage 2 was sent, but the task's stage 3 is what gets stored.
		assertEquals(3, worklog.getJSONObject("worklog").getJSONObject("stage").getInt("id"));
	}

	@Test
	void worklogsOfTheReleaseFollowTheReleaseRules() throws Exception {
		assertTrue(message(call("GET", "/releases/1/worklogs", null)).getString("message").contains("Release module is not enabled"));
		JSONObject added = asSystemUser(() -> call("POST", "/releases/1/worklogs", "{\"worklog\":{\"description\":\"plan\",\"stage\":{\"id\":2}}}"));
		// With no task involved, the stage 2 that was sent is stored as given.
		assertEquals(2, added.getJSONObject("worklog").getJSONObject("stage").getInt("id"));
	}
}
