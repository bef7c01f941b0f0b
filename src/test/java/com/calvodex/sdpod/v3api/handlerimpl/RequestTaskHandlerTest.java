/*
 * Tests request tasks nested under a request's tasks path. newRequest makes a fresh parent with
 * status id 1 for each test, so each task list starts empty. The second test moves the parent to
 * status id 3 and then shows that editing or deleting its task is refused. It also shows that
 * adding a task under a request id that does not exist gives a different code.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tasks of a request over HTTP through RequestTaskHandler's role and closed-request checks. */
class RequestTaskHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	private static long newRequest() throws Exception {
		return api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Laptop slow\",\"status\":{\"id\":1}}}"))
				.getJSONObject("request").getLong("id");
	}

	@Test
	void addListUpdateDeleteTask() throws Exception {
		String tasks = "/api/v3/requests/" + newRequest() + "/tasks";
		// The owner is given only by id, and the reply resolves it to the name Admin.
		JSONObject added = api("POST", tasks, new JSONObject("{\"request_task\":{\"title\":\"Clean disk\",\"owner\":{\"id\":1}}}"));
		long id = added.getJSONObject("request_task").getLong("id");
		assertEquals("Admin", added.getJSONObject("request_task").getJSONObject("owner").getString("name"));
		// Exactly one task, because the parent was made in this test.
		assertEquals(1, api("GET", tasks, null).getJSONArray("request_tasks").length());
		assertEquals("Clean disk now", api("PUT", tasks + "/" + id, new JSONObject("{\"request_task\":{\"title\":\"Clean disk now\"}}"))
				.getJSONObject("request_task").getString("title"));
		assertEquals(2000, code(api("DELETE", tasks + "/" + id, null)));
	}

	@Test
	void closedRequestTasksNeedEditClosedRequestAndParentMustExist() throws Exception {
		long req = newRequest();
		String tasks = "/api/v3/requests/" + req + "/tasks";
		long id = api("POST", tasks, new JSONObject("{\"request_task\":{\"title\":\"Call user\"}}")).getJSONObject("request_task").getLong("id");
		// The task is made while the request still has status 1; the status change comes
		// afterwards, so only the later edit and delete meet the check.
		api("PUT", "/api/v3/requests/" + req, new JSONObject("{\"request\":{\"status\":{\"id\":3}}}"));
		assertEquals(4002, code(api("PUT", tasks + "/" + id, new JSONObject("{\"request_task\":{\"title\":\"x\"}}"))));
		assertEquals(4002, code(api("DELETE", tasks + "/" + id, null)));
		// No request has id 424242 in the fresh data, so the add gives 4007 rather than the 4002
		// of the closed parent.
		assertEquals(4007, code(api("POST", "/api/v3/requests/424242/tasks", new JSONObject("{\"request_task\":{\"title\":\"x\"}}"))));
	}
}
