/*
 * Checks the list view filters of backup approvers, approvals, requests and tasks through the v3
 * list call, as user 1. The list helper sends filter_by inside list_info, and the reply is read
 * either for its rows or for its status code. The server is started once for the whole class, so
 * the approvals posted in one test stay for the others. The assertions elsewhere are chosen so
 * that they hold in any test order.
 */
package com.calvodex.servicedesk.customfilter.module;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Custom filters where the v3 API's list looks them up (list_info filter_by, /list_view_filters):
 * BackupApproverFilterImpl, TaskFilterImpl and RequestFilterImpl, as user 1 (SDAdmin, technician).
 */
class ListViewFilterTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * filterBy is spliced into the JSON as raw text, so callers pass a full object such as
	 * {"name":"..."} or {"id":813}.
	 */
	private static JSONObject list(String path, String filterBy) throws Exception {
		return api("GET", path, new JSONObject("{\"list_info\":{\"filter_by\":" + filterBy + "}}"));
	}

	@Test
	void backupApproverFilters() throws Exception {
		JSONArray filters = api("GET", "/api/v3/backup_approvers/list_view_filters", null).getJSONArray("backup_approvers");
		// The inactive filter and user 5's private filter are not listed.
		assertEquals(2, filters.length());
		JSONArray expired = list("/api/v3/backup_approvers", "{\"name\":\"expired_backup_approvers\"}").getJSONArray("backup_approvers");
		assertEquals(1, expired.length());
		assertEquals("expired", expired.getJSONObject(0).getString("status"));
	}

	@Test
	void approvalFiltersHideUnlicensedModulesAndMoveTheFirstFourLast() throws Exception {
		JSONArray filters = api("GET", "/api/v3/approvals/list_view_filters", null).getJSONArray("approvals");
		// Names are joined with a trailing space after each one, so the expected string also ends
		// in a space.
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < filters.length(); i++) {
			names.append(filters.getJSONObject(i).getString("name")).append(' ');
		}
		// Unlicensed-module filters are absent. The four filters that would lead the list appear
		// after my_pending_approvals, sent_approvals and expired_approvals.
		assertEquals("my_pending_approvals sent_approvals expired_approvals my_request_pending_approvals approved_approvals rejected_approvals all_approvals ", names.toString());
		JSONArray approved = list("/api/v3/approvals", "{\"name\":\"approved_approvals\"}").getJSONArray("approvals");
		// The approvals posted by the other test have statuses 1 and 5, never 2, so this count
		// stays 1 whichever test runs first.
		assertEquals(1, approved.length());
		assertEquals(2, approved.getJSONObject(0).getInt("status"));
	}

	@Test
	void approvalFiltersSelectTheCallersApprovalsOfTheirStatusAndModule() throws Exception {
		// This approval is for approver 3, so none of the caller's "my" filters return it.
		api("POST", "/api/v3/approvals", new JSONObject("{\"approval\":{\"approver\":3,\"status\":1,\"module\":\"request\",\"sent_by\":5}}"));
		api("POST", "/api/v3/approvals", new JSONObject("{\"approval\":{\"approver\":1,\"status\":1,\"module\":\"change\",\"sent_by\":1}}"));
		api("POST", "/api/v3/approvals", new JSONObject("{\"approval\":{\"approver\":1,\"status\":5,\"module\":\"release\"}}"));
		// The expected ids assume the three posts get consecutive ids after the shipped approvals.
		// Approval 1 is shipped and pending for user 1. Id 4 is the change approval sent by user
		// 1, so it shows in my_pending, my_change_pending and sent. Id 5 has status 5 and appears
		// only under expired, which leaves my_release_pending empty.
		String[][] expected = {{"my_pending_approvals", "1 4"}, {"my_request_pending_approvals", "1"}, {"my_change_pending_approvals", "4"},
				{"my_release_pending_approvals", ""}, {"sent_approvals", "4"}, {"expired_approvals", "5"}};
		for (String[] filter : expected) {
			JSONArray rows = list("/api/v3/approvals", "{\"name\":\"" + filter[0] + "\"}").getJSONArray("approvals");
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < rows.length(); i++) {
				// Ids are separated by single spaces with no leading space, so an empty result
				// compares equal to "".
				ids.append(i == 0 ? "" : " ").append(rows.getJSONObject(i).getString("id"));
			}
			// The filter name is the failure message, so a mismatch shows which filter went wrong.
			assertEquals(filter[1], ids.toString(), filter[0]);
		}
	}

	@Test
	void filterLookupErrors() throws Exception {
		// A filter id that matches no filter the caller may use is refused with 4002, while an
		// unknown filter name gets 4001.
		assertEquals(4002, code(list("/api/v3/backup_approvers", "{\"id\":813}")));
		assertEquals(4001, code(list("/api/v3/backup_approvers", "{\"name\":\"no_such_filter\"}")));
		// The request module is not licensed, so RequestFilterImpl refuses every filter.
		assertEquals(4002, code(list("/api/v3/requests", "{\"name\":\"Open_System\"}")));
		// The unlicensed request module also lists no filters at all.
		assertEquals(0, api("GET", "/api/v3/requests/list_view_filters", null).getJSONArray("requests").length());
	}

	@Test
	void taskFilterSelectsTasks() throws Exception {
		// Creates its own request so that the task list holds only the two tasks added here.
		long request = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Need laptop\"}}")).getJSONObject("request").getLong("id");
		String tasks = "/api/v3/requests/" + request + "/tasks";
		api("POST", tasks, new JSONObject("{\"request_task\":{\"title\":\"Open the box\"}}"));
		api("POST", tasks, new JSONObject("{\"request_task\":{\"title\":\"Ship it\"}}"));
		// Of the two new tasks, only "Open the box" is returned by open_tasks.
		JSONArray open = list(tasks, "{\"name\":\"open_tasks\"}").getJSONArray("request_tasks");
		assertEquals(1, open.length());
		assertEquals("Open the box", open.getJSONObject(0).getString("title"));
	}
}
