/*
 * Exercises the two close operations of a change, close_change and close, and checks the stage and
 * status they leave. The server is started once for the class, so changes pile up across tests.
 * Each test therefore creates and closes its own change rather than reusing one.
 */
package com.calvodex.servicedesk.changes.handler;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Close stage handler's own operations, reached through the change handler: /changes/{id}/close_change and /changes/{id}/close. */
class CMCloseHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Creates a change with only a title and returns its id for the close calls.
	 */
	private static long change(String title) throws Exception {
		return api("POST", "/api/v3/changes", new JSONObject().put("change", new JSONObject().put("title", title))).getJSONObject("change").getLong("id");
	}

	@Test
	void closeChangeMovesTheChangeToTheCloseStatusByName() throws Exception {
		// close_change takes the status as a flat name, with an optional comment. It moves the
		// change into the Close stage and sets the status by that name.
		JSONObject closed = api("PUT", "/api/v3/changes/" + change("Swap router") + "/close_change", new JSONObject("{\"status\":\"Completed\",\"comment\":\"done\"}"));
		assertEquals("Close", closed.getJSONObject("change").getJSONObject("stage").getString("name"));
		assertEquals("Completed", closed.getJSONObject("change").getJSONObject("status").getString("name"));
		// /close takes the status nested under change.status.name, yet lands on the same close
		// stage and status handling.
		JSONObject canceled = api("PUT", "/api/v3/changes/" + change("Patch") + "/close", new JSONObject("{\"change\":{\"status\":{\"name\":\"Canceled\"}}}"));
		assertEquals("Canceled", canceled.getJSONObject("change").getJSONObject("status").getString("name"));
	}

	@Test
	void aStatusOutsideTheCloseStageIsRefused() throws Exception {
		// "In Progress" is not a status of the Close stage, so the call is refused with 4000.
		JSONObject reply = api("PUT", "/api/v3/changes/" + change("Other") + "/close_change", new JSONObject("{\"status\":\"In Progress\"}"));
		assertEquals(4000, reply.getJSONObject("response_status").getInt("status_code"));
	}
}
