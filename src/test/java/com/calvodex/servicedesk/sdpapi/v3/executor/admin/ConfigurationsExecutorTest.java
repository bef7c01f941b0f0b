/*
 * Reads /api/v3/configurations with and without a module search field. With no module, the answer
 * holds the request and common settings, and is_change_module_accessible is false. The
 * request_template_udf module drops common settings such as chat. The change module keeps chat but
 * drops the request approval setting. An unknown OPERATION_NAME draws HTTP 400.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.admin;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mobile-app configurations at /api/v3/configurations, served by ConfigurationsExecutor. */
class ConfigurationsExecutorTest {

	@BeforeAll
	static void start() throws Exception {
		// Loaded once for the class; every call here only reads.
		ApiTestSupport.startFresh();
	}

	@Test
	void getAllGivesRequestAndCommonSettingsWithChangeModuleUnlicensed() throws Exception {
		JSONObject c = api("GET", "/api/v3/configurations", null).getJSONObject("configurations");
		// chat, security_props and a request setting all appear together in the default answer.
		assertTrue(c.has("chat") && c.has("security_props") && c.has("enable_resolve_for_clarification_reply"));
		assertTrue(c.has("ffr_mobile_enabled"));
		assertFalse(c.getBoolean("is_change_module_accessible"));
	}

	@Test
	void templateUdfModuleOtherModulesAndUnknownOperations() throws Exception {
		// The module is chosen through list_info.search_fields inside input_data.
		JSONObject udf = api("GET", "/api/v3/configurations", new JSONObject("{\"list_info\":{\"search_fields\":{\"module\":\"request_template_udf\"}}}"));
		assertFalse(udf.getJSONObject("configurations").has("chat"));
		JSONObject other = api("GET", "/api/v3/configurations", new JSONObject("{\"list_info\":{\"search_fields\":{\"module\":\"change\"}}}"));
		assertTrue(other.getJSONObject("configurations").has("chat"));
		assertFalse(other.getJSONObject("configurations").has("enable_request_approval"));
		// call is used instead of api so that the raw OPERATION_NAME=delete field goes on the GET
		// query string instead of inside input_data.
		JSONObject bad = call("GET", "/api/v3/configurations", "OPERATION_NAME=delete");
		assertEquals(400, bad.getInt("http_status"));
		assertEquals("error", bad.getJSONArray("response_status").getJSONObject(0).getString("status"));
	}
}
