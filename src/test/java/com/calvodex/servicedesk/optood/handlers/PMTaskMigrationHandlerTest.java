/*
 * Checks that migrating entity=pm_task first migrates the request additional fields the tasks
 * depend on and reports that step under dependents. Only then does it migrate the maintenance
 * requests as OD PM tasks. A request added through the API is migrated alongside the shipped one.
 * The shipped task is read back from od_pm_tasks to check how its subject, requester, scheduler,
 * assets and udf_fields come out.
 */
package com.calvodex.servicedesk.optood.handlers;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Migration of maintenance requests as OD PM tasks, after the request fields they depend on. */
class PMTaskMigrationHandlerTest {

	@BeforeAll
	static void fresh() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void migratesTheRequestFieldsFirstThenThePmTask() throws Exception {
		// a PM task added through the API (with a template, so read with its tasks) is migrated with the shipped one
		api("POST", "/api/v3/maintenance_requests", new JSONObject("{\"request_maintenance\":{\"subject\":\"Weekly check\",\"requester\":{\"id\":3},\"frequency\":\"once\",\"template\":{\"id\":1}}}"));
		// A single POST runs both steps; the dependent step is not started separately.
		JSONObject run = call("POST", "/OPtoODMigrationServlet", "entity=pm_task");
		// The first dependent entry describes the request_udf_field run made before the tasks. Its
		// 4 successes match the four seeded fields that UDFMigrationHandlerTest also counts.
		assertEquals("request_udf_field", run.getJSONArray("dependents").getJSONObject(0).getString("entity"));
		assertEquals(4, run.getJSONArray("dependents").getJSONObject(0).getInt("success_count"));
		// 2 is the shipped task plus the one added above.
		assertEquals(2, run.getInt("success_count"), run.toString());
		// The entry at index 1 is the shipped task, checked by its subject.
		JSONObject task = api("GET", "/api/v3/od_pm_tasks/" + run.getJSONArray("migrated").getJSONObject(1).getLong("od_id"), null)
				.getJSONObject("od_pm_task");
		assertEquals("Monthly backup check", task.getString("subject"));
		// The requester is reduced to email_id, name and id, with the id given as a string.
		assertEquals("{\"email_id\":\"admin@example.com\",\"name\":\"Admin\",\"id\":\"1\"}", task.getJSONObject("requester").toString());
		// The scheduler arrives as an empty object and the assets as an empty array, while
		// udf_fields carries values.
		assertEquals(0, task.getJSONObject("scheduler").length());
		assertEquals(0, task.getJSONArray("assets").length());
		assertFalse(task.getJSONObject("udf_fields").isEmpty());
	}
}
