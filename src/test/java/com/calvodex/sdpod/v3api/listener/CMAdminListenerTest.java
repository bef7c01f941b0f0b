/*
 * Adds a custom change status, deletes it and checks that it is really gone, against a store
 * started once for the class. The final call makes sure the statement_attributes list still
 * answers after the delete. This matters because the delete goes through the workflow lookup that
 * is refused.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deleting a change status: CMAdminListener hands the deleted status to WorkflowUtil.handleStatusDelete,
 * which looks up the workflow Stage statements holding it through the statement_attribute entity. The
 * statement tables belong to the workflow builder, whose licence this installation lacks, so that lookup
 * is refused and no statement is touched; the status itself is deleted.
 */
class CMAdminListenerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void unusedCustomStatusIsDeletedAndTheWorkflowLookupSeesStatementAttributes() throws Exception {
		// The new status is used by no request, so nothing stands in the way of its delete.
		JSONObject added = api("POST", "/api/v3/change_statuses", new JSONObject("{\"change_status\":{\"name\":\"Waiting\",\"stage\":{\"id\":2},\"notification_template\":{\"subject\":\"s\"}}}"));
		String path = "/api/v3/change_statuses/" + added.getJSONObject("change_status").getLong("id");
		assertEquals(2000, code(api("DELETE", path, null)));
		assertEquals(4007, code(api("GET", path, null)));
		// A second delete of the same id is answered with 4007, since the status no longer exists.
		assertEquals(4007, code(api("DELETE", path, null)));
		// Listing statement attributes still returns 2000 even though the lookup inside the delete
		// was refused.
		assertEquals(2000, code(api("GET", "/api/v3/statement_attributes", null)));
	}
}
