/*
 * Checks how worklogs read through the v3 API: in full on a single record, trimmed in lists, and
 * with the record they belong to named on the general /worklogs path. The class setup adds one
 * task and one worklog on it, and the tests read their ids from shared static fields. A change
 * worklog is added in one test, and one test reads as a different user to see cost fields removed.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Worklogs through the v3 API: WorklogTransformer on single records, lists and the /worklogs path. */
class WorklogTransformerTest {
	/**
	 * Both ids are set once in the class setup and read by every test, so the setup must finish
	 * before any test runs.
	 */
	private static long taskId;
	private static long worklogId;

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
		taskId = api("POST", "/api/v3/tasks", new JSONObject("{\"task\":{\"title\":\"Patch server\"}}")).getJSONObject("task").getLong("id");
		// The description holds HTML, and nonoperational hours are included, so the single and
		// list views can be told apart later.
		worklogId = api("POST", "/api/v3/tasks/" + taskId + "/worklogs",
				new JSONObject("{\"task_worklog\":{\"description\":\"<b>Applied</b> patch\",\"owner\":{\"id\":1},\"include_nonoperational_hours\":true}}"))
				.getJSONObject("task_worklog").getLong("id");
	}

	@Test
	void singleWorklogShowsAssociatedEntityAndOwnerCost() throws Exception {
		JSONObject wl = api("GET", "/api/v3/tasks/" + taskId + "/worklogs/" + worklogId, null).getJSONObject("task_worklog");
		// The single view names the parent kind as "task", keeps the HTML description as stored,
		// and shows the owner's hourly cost of 40.0.
		assertEquals("task", wl.getString("associated_entity"));
		assertEquals(40.0, wl.getJSONObject("owner").getDouble("cost_per_hour"));
		assertEquals("<b>Applied</b> patch", wl.getString("description"));
		assertTrue(wl.getBoolean("include_nonoperational_hours"));
	}

	@Test
	void listsShowShortDescriptionAndWorklogsPathNamesTheRecordItIsLoggedOn() throws Exception {
		JSONObject row = api("GET", "/api/v3/tasks/" + taskId + "/worklogs", null).getJSONArray("task_worklogs").getJSONObject(0);
		// List rows strip the tags from the description and leave out include_nonoperational_hours
		// and the owner's hourly cost.
		assertEquals("Applied patch", row.getString("description"));
		assertFalse(row.has("include_nonoperational_hours"));
		assertFalse(row.getJSONObject("owner").has("cost_per_hour"));
		// The general worklogs path is searched by id to find this worklog. Its row still names
		// the task as the record it is logged on.
		JSONObject all = api("GET", "/api/v3/worklogs", new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"id\",\"condition\":\"is\",\"value\":" + worklogId + "}}}"));
		assertEquals("task", all.getJSONArray("worklogs").getJSONObject(0).getString("associated_entity"));
		// When fields_required is given, the list returns only those fields, so associated_entity
		// is not added.
		JSONObject required = api("GET", "/api/v3/tasks/" + taskId + "/worklogs", new JSONObject("{\"list_info\":{\"fields_required\":[\"description\",\"short_description\"]}}"));
		assertFalse(required.getJSONArray("task_worklogs").getJSONObject(0).has("associated_entity"));
	}

	@Test
	void changeWorklogsGetTheirShortDescriptionAndTheWorklogsListReads() throws Exception {
		long change = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"Rewire\"}}")).getJSONObject("change").getLong("id");
		// Change worklogs are keyed "worklog", whereas task worklogs are keyed "task_worklog".
		long id = api("POST", "/api/v3/changes/" + change + "/worklogs", new JSONObject("{\"worklog\":{\"description\":\"Booked the <i>electrician</i>\",\"owner\":{\"id\":1}}}"))
				.getJSONObject("worklog").getLong("id");
		JSONObject all = api("GET", "/api/v3/worklogs", new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"id\",\"condition\":\"is\",\"value\":" + id + "}}}"));
		// Tags are stripped in the general list as well. The extra argument prints the whole
		// response if the check fails.
		assertEquals("Booked the electrician", all.getJSONArray("worklogs").getJSONObject(0).getString("description"), all.toString());
		assertEquals("change", all.getJSONArray("worklogs").getJSONObject(0).getString("associated_entity"));
		assertEquals(40.0, api("GET", "/api/v3/worklogs/" + id, null).getJSONObject("worklog").getJSONObject("owner").getDouble("cost_per_hour"));
	}

	@Test
	void withoutCostRoleCostFieldsAreDropped() throws Exception {
		// User 1303 is used to read without the cost role, so owner_cost and total_cost are
		// removed. The property is cleared in finally so later calls act as the default user.
		System.setProperty("api.user.id", "1303");
		try {
			JSONObject wl = api("GET", "/api/v3/tasks/" + taskId + "/worklogs/" + worklogId, null).getJSONObject("task_worklog");
			assertFalse(wl.has("owner_cost"));
			assertFalse(wl.has("total_cost"));
		} finally {
			System.clearProperty("api.user.id");
		}
	}
}
