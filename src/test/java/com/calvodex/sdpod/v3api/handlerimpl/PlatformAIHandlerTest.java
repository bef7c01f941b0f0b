/*
 * Exercises the platform AI endpoints: token totals and their filters, the use case and performer
 * lists, vendor lookup, switching a vendor off, and the licence refusal of an AI call. The server
 * starts once for the class, so the configuration and use case assignment made in one test stay
 * stored for the tests that run after it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Platform AI operations over the v3 API: usage statistics, vendor configurations, and the licence-guarded AI calls. */
class PlatformAIHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void usageStatisticsOperations() throws Exception {
		// This is the total over every use case. With the filter below only use case 2 is summed,
		// which gives 150.
		assertEquals(200, api("GET", "/api/v3/platform_ai_usage_statistics/get_total_token_count", null)
				.getJSONObject("platform_ai_usage_statistics").getLong("total_tokens_count"));
		JSONObject byUseCase = new JSONObject("{\"list_info\":{\"search_criteria\":[{\"field\":\"usecase_id\",\"values\":[2]}]}}");
		assertEquals(150, api("GET", "/api/v3/platform_ai_usage_statistics/get_total_token_count", byUseCase)
				.getJSONObject("platform_ai_usage_statistics").getLong("total_tokens_count"));
		JSONObject usecases = api("GET", "/api/v3/platform_ai_usage_statistics/get_usecases", null);
		assertEquals(2, usecases.getJSONArray("usecases").length());
		assertEquals("Ask AI", usecases.getJSONArray("usecases").getJSONObject(0).getString("display_name"));
		assertEquals(1, api("GET", "/api/v3/platform_ai_usage_statistics/get_performed_by", null).getJSONArray("performed_by").getJSONObject(0).getLong("id"));
	}

	@Test
	void vendorConfigurationsByName() throws Exception {
		// This search_criteria is a single object, whereas the token filter above takes an array
		// of criteria whose values are arrays.
		JSONObject byName = new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"value\":\"Chat GPT\"}}}");
		JSONObject vendor = api("GET", "/api/v3/platform_ai_vendors/get_configurations", byName).getJSONObject("platform_ai_vendor");
		assertEquals(false, vendor.getBoolean("is_enabled"));
		// An unconfigured vendor answers with an empty configuration object. After the vendor is
		// switched off, null is expected instead.
		assertEquals(0, vendor.getJSONObject("platform_ai_configuration").length());
		assertEquals(3, vendor.getJSONArray("platform_ai_usecases").length());
		// Searching by id finds nothing here, so the answer holds an empty platform_ai_vendor
		// object.
		JSONObject other = new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"id\",\"value\":\"1\"}}}");
		assertEquals(0, api("GET", "/api/v3/platform_ai_vendors/get_configurations", other).getJSONObject("platform_ai_vendor").length());
	}

	@Test
	void switchingAVendorOffRemovesItFromItsUseCases() throws Exception {
		// Stores an API key for vendor 1 directly through the API utility, so the vendor has a
		// configuration for the switch-off to clear.
		SDPAPIUtil.invokeAddAPI("platform_ai_configuration", null,
				new JSONObject("{\"vendor_id\":{\"id\":1},\"api_key\":\"sk-local-1\",\"organization_id\":\"org-1\"}"), 1L, false, false, true, false, null, false, false);
		// Assigning use case 2 to vendor 1 is what makes the vendor list exactly one use case.
		api("PUT", "/api/v3/platform_ai_usecases/2", new JSONObject("{\"platform_ai_usecase\":{\"vendor_id\":{\"id\":1},\"scope\":\"Technician\"}}"));
		assertEquals(1, api("GET", "/api/v3/platform_ai_vendors/1", null).getJSONObject("platform_ai_vendor").getJSONArray("platform_ai_usecases").length());

		JSONObject off = api("PUT", "/api/v3/platform_ai_vendors/1", new JSONObject("{\"platform_ai_vendor\":{\"is_enabled\":false}}"));
		assertEquals(2000, off.getJSONObject("response_status").getInt("status_code"));
		JSONObject askAI = api("GET", "/api/v3/platform_ai_usecases/2", null).getJSONObject("platform_ai_usecase");
		// Switching the vendor off detaches its use cases: vendor_id becomes JSON null and scope
		// falls back from Technician to All.
		assertEquals(JSONObject.NULL, askAI.get("vendor_id"));
		assertEquals("All", askAI.getString("scope"));
		assertEquals(JSONObject.NULL, api("GET", "/api/v3/platform_ai_vendors/1", null).getJSONObject("platform_ai_vendor").get("platform_ai_configuration"));
	}

	@Test
	void aiCallsAreRefusedByTheLicenceCheck() throws Exception {
		JSONObject ask = api("POST", "/api/v3/platform_ai/ask_ai", new JSONObject("{\"platform_ai\":{\"query\":\"How do I reset my password?\"}}"));
		// The refusal comes as status 7001 in the body, together with an HTTP status of 403.
		assertEquals(7001, ask.getJSONObject("response_status").getInt("status_code"));
		assertEquals(403, ask.getInt("http_status"));
	}
}
