/*
 * Checks linking configuration items to request 9001 through the v3 REST API and the data layer: a
 * successful link and the history row it writes, refusals of a duplicate or over-limit link, and a
 * refused removal for a user who has only the ViewRequests role.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Configuration items linked to a request (/requests/{id}/configuration_items, WorkOrderToCIUtil).
 * Shipped data: request 9001 is linked to CI 501; at most 2 CIs per request.
 */
class WorkOrderToCIUtilTest {

	/**
	 * The data is restored before each test, so linkRules starts again from the single shipped
	 * link to 501 and does not see the 502 link made by linksCIToRequest.
	 */
	@BeforeEach
	void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Posts the nested request_configuration_item body and returns only
	 * response_status.status_code, which is 2000 on success and 4001 or 4002 on the refusals
	 * asserted below.
	 */
	private static int link(long ci) throws Exception {
		return api("POST", "/api/v3/requests/9001/configuration_items", new JSONObject()
				.put("request_configuration_item", new JSONObject().put("configuration_item", new JSONObject().put("id", ci))))
				.getJSONObject("response_status").getInt("status_code");
	}

	@Test
	void linksCIToRequest() throws Exception {
		assertEquals(2000, link(502));
		assertEquals(2, api("GET", "/api/v3/requests/9001/configuration_items", null).getJSONArray("request_configuration_items").length());
		assertEquals(1, DataAccessUtil.rows(DataAccessUtil.getInstance().get("WorkOrderHistory",
				DataAccessUtil.eq("WorkOrderHistory", "OPERATION", "CI_LINKED")), "WorkOrderHistory").size());
	}

	@Test
	void linkRules() throws Exception {
		// Order matters. 501 is already linked, so it is refused. 502 brings the count to two and
		// succeeds. 503 would be a third link, over the limit of 2, so it is refused.
		assertEquals(4001, link(501));
		assertEquals(2000, link(502));
		assertEquals(4001, link(503));
		// The role list is a JVM-wide system property, so the finally block clears it even when
		// the assertion fails; otherwise later tests would run with view-only rights.
		System.setProperty("api.user.roles", "ViewRequests");
		try {
			assertEquals(4002, api("DELETE", "/api/v3/requests/9001/configuration_items/1", null).getJSONObject("response_status").getInt("status_code"));
		} finally {
			System.clearProperty("api.user.roles");
		}
	}
}
