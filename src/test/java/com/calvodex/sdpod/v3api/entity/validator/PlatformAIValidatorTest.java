/*
 * Exercises platform AI vendors, their configuration and use cases through the v3 API. A local
 * HTTP stub stands in for the OpenAI-style vendor endpoint; the platformai.openai.url property
 * points vendor calls at it. The stub accepts only the key sk-good. Clients send keys
 * RSA-encrypted. Responses mask keys, while the stored row keeps the key in clear for internal
 * calls. The configuration has no client path of its own and is changed through its vendor. Tests
 * end by disabling vendor 1 so its configuration is removed and others start without one.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Platform AI configuration over the v3 API: PlatformAIValidator, PlatformAIListener and PlatformAITransformer. */
class PlatformAIValidatorTest {

	/**
	 * Shared by every test; created once in start and stopped in stop.
	 */
	private static HttpServer openAI;

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
		// An OpenAI-style server: the model list and chat answer only the key sk-good.
		openAI = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		openAI.createContext("/v1/", PlatformAIValidatorTest::answer);
		openAI.start();
		System.setProperty("platformai.openai.url", "http://127.0.0.1:" + openAI.getAddress().getPort() + "/v1");
	}

	@AfterAll
	static void stop() {
		// The property is cleared before the stub stops, so nothing later is directed at a closed
		// port.
		System.clearProperty("platformai.openai.url");
		openAI.stop(0);
	}

	private static void answer(HttpExchange exchange) throws java.io.IOException {
		// Any other Authorization header gets a 401 with an invalid_api_key error. A good key gets
		// either the model list (paths ending in /models) or a one-word chat completion.
		boolean good = "Bearer sk-good".equals(exchange.getRequestHeaders().getFirst("Authorization"));
		String body = !good ? "{\"error\":{\"message\":\"Incorrect API key provided\",\"code\":\"invalid_api_key\"}}"
				: exchange.getRequestURI().getPath().endsWith("/models") ? "{\"data\":[{\"id\":\"gpt-4o-mini\"}]}"
				: "{\"choices\":[{\"message\":{\"content\":\"Hello\"}}],\"usage\":{\"prompt_tokens\":1,\"completion_tokens\":1}}";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(good ? 200 : 401, bytes.length);
		exchange.getResponseBody().write(bytes);
		// Closing the exchange finishes the response; without it the caller would wait for more
		// body.
		exchange.close();
	}

	private static JSONObject putUseCase(long id, String body) throws Exception {
		return api("PUT", "/api/v3/platform_ai_usecases/" + id, new JSONObject("{\"platform_ai_usecase\":" + body + "}"));
	}

	@Test
	void configuringAVendorEnablesItForUseCasesAndDisablingRemovesTheConfiguration() throws Exception {
		JSONObject vendorUse = new JSONObject("{\"name\":\"ask_ai\",\"vendor_id\":{\"id\":1},\"scope\":\"Technician\"}");
		// Before vendor 1 has a configuration, a use case cannot point at it, and the refusal
		// names vendor_id.
		JSONObject refused = putUseCase(2, vendorUse.toString());
		assertEquals(4001, code(refused));
		assertEquals("vendor_id", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));

		// a configuration is added only internally (or through its vendor): it has no client path of its own
		assertEquals(4007, code(api("POST", "/api/v3/platform_ai_configuration", new JSONObject("{\"platform_ai_configuration\":{\"vendor_id\":{\"id\":1}}}"))));
		// Adds the configuration the way internal code does, bypassing the client path refused
		// just above; vendor 1 then reads as enabled.
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(SDPAPIUtil.invokeAddAPI("platform_ai_configuration", null,
				new JSONObject("{\"vendor_id\":{\"id\":1},\"api_key\":\"sk-local-123456\",\"organization_id\":\"org-1\"}"), 1L, false, false, true, false, null, false, false)));
		assertTrue(api("GET", "/api/v3/platform_ai_vendors/1", null).getJSONObject("platform_ai_vendor").getBoolean("is_enabled"));

		assertEquals("Technician", putUseCase(2, vendorUse.toString()).getJSONObject("platform_ai_usecase").getString("scope"));
		JSONObject byName = new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"value\":\"Chat GPT\"}}}");
		// The key sk-local-123456 comes back as eleven stars plus its last four characters,
		// "3456".
		assertEquals("***********3456", api("GET", "/api/v3/platform_ai_vendors/get_configurations", byName)
				.getJSONObject("platform_ai_vendor").getJSONObject("platform_ai_configuration").getString("api_key"));

		api("PUT", "/api/v3/platform_ai_vendors/1", new JSONObject("{\"platform_ai_vendor\":{\"is_enabled\":false}}"));
		// Disabling the vendor removes its configuration, which then reads as JSON null.
		assertEquals(JSONObject.NULL, api("GET", "/api/v3/platform_ai_vendors/1", null).getJSONObject("platform_ai_vendor").get("platform_ai_configuration"));
	}

	@Test
	void vendorConfigurationKeyIsCheckedWithTheVendorAndStored() throws Exception {
		// a first configuration without its key is refused as its own add would be, and nothing is stored
		JSONObject noKey = api("PUT", "/api/v3/platform_ai_vendors/1", new JSONObject("{\"platform_ai_vendor\":{\"platform_ai_configuration\":{\"organization_id\":\"org-1\"}}}"));
		// Without api_key, the first configuration fails with 4012 naming api_key, and the count
		// of stored rows stays 0.
		assertEquals(4012, code(noKey));
		assertEquals("api_key", noKey.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		assertEquals(0, SDPAPIUtil.getJSONArrayForEntity("platform_ai_configuration", null, 1L, false, false).length());
		// Keys are sent RSA-encrypted; the stub answers 401 for sk-wrong, so the vendor PUT fails
		// with 4001 on api_key.
		String wrong = com.adventnet.iam.security.SecurityUtil.encryptDataWithRSA("sk-wrong");
		JSONObject refused = api("PUT", "/api/v3/platform_ai_vendors/1", new JSONObject().put("platform_ai_vendor",
				new JSONObject().put("platform_ai_configuration", new JSONObject().put("api_key", wrong).put("organization_id", "org-1"))));
		assertEquals(4001, code(refused));
		assertEquals("api_key", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));

		String key = com.adventnet.iam.security.SecurityUtil.encryptDataWithRSA("sk-good");
		JSONObject vendor = api("PUT", "/api/v3/platform_ai_vendors/1", new JSONObject().put("platform_ai_vendor",
				new JSONObject().put("platform_ai_configuration", new JSONObject().put("api_key", key).put("organization_id", "org-1"))));
		assertEquals(2000, code(vendor));
		JSONObject stored = vendor.getJSONObject("platform_ai_vendor");
		assertTrue(stored.getBoolean("is_enabled"));
		// The vendor response masks the key as "*******", in a different form from the
		// get_configurations mask.
		assertEquals("*******", stored.getJSONObject("platform_ai_configuration").getString("api_key"));
		// the key is stored in clear for the internal calls; no client path shows it
		assertEquals(4007, code(api("GET", "/api/v3/platform_ai_configuration", null)));
		assertEquals(4007, code(api("DELETE", "/api/v3/platform_ai_vendors/1/platform_ai_configuration/1", null)));
		// The vendor's _links list has a single entry, so no link leads to the configuration.
		assertEquals(1, api("GET", "/api/v3/platform_ai_vendors/1/_links", null).getJSONObject("platform_ai_vendor").getJSONArray("_links").length());
		JSONObject row = SDPAPIUtil.getJSONArrayForEntity("platform_ai_configuration", null, 1L, false, false).getJSONObject(0);
		// The stored row holds the decrypted key, which is what calls to the vendor use.
		assertEquals("sk-good", row.getString("api_key"));
		// an organization change without the key is checked with the stored key, not the masked one clients see
		JSONObject org = api("PUT", "/api/v3/platform_ai_vendors/1", new JSONObject().put("platform_ai_vendor",
				new JSONObject().put("platform_ai_configuration", new JSONObject().put("id", row.get("id")).put("organization_id", "org-2"))));
		assertEquals(2000, code(org));
		assertEquals("sk-good", SDPAPIUtil.getJSONArrayForEntity("platform_ai_configuration", null, 1L, false, false).getJSONObject(0).getString("api_key"));
		assertEquals(2000, code(api("PUT", "/api/v3/platform_ai_vendors/1", new JSONObject("{\"platform_ai_vendor\":{\"is_enabled\":false}}"))));
	}

	@Test
	void firstConfigurationNeedsNoOrganization() throws Exception {
		String key = com.adventnet.iam.security.SecurityUtil.encryptDataWithRSA("sk-good");
		// An encrypted key alone is enough for a first configuration; organization_id may be left
		// out.
		assertEquals(2000, code(api("PUT", "/api/v3/platform_ai_vendors/1", new JSONObject().put("platform_ai_vendor",
				new JSONObject().put("platform_ai_configuration", new JSONObject().put("api_key", key))))));
		assertEquals(2000, code(api("PUT", "/api/v3/platform_ai_vendors/1", new JSONObject("{\"platform_ai_vendor\":{\"is_enabled\":false}}"))));
	}

	@Test
	void predictionUseCasesKeepTheirScopeAndShowDisplayNames() throws Exception {
		// Changing the scope of the approval_prediction use case is refused with 4009, and its
		// display_name reads "Approval Prediction".
		JSONObject scope = putUseCase(1, "{\"name\":\"approval_prediction\",\"vendor_id\":null,\"scope\":\"All\"}");
		assertEquals(4009, code(scope));
		assertEquals("Approval Prediction", api("GET", "/api/v3/platform_ai_usecases/1", null).getJSONObject("platform_ai_usecase").getString("display_name"));
		// search_solution accepts a scope change to Requester.
		assertEquals("Requester", putUseCase(3, "{\"name\":\"search_solution\",\"vendor_id\":null,\"scope\":\"Requester\"}")
				.getJSONObject("platform_ai_usecase").getString("scope"));
	}
}
