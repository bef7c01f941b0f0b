/*
 * Saves and reads SMS settings over the v3 API. gateway builds a payload with one send_sms action
 * whose URL and password vary, sending the actions array as a JSON string. sendSmsConfigs digs
 * that action's request_configs back out of a GET or PUT answer. The tests check that a null
 * password keeps the stored one, that a refused update leaves the saved URL in place, and that bad
 * input, IP-address URLs and a non-default user are refused. The tests that save a gateway end by
 * setting sms_mail back to true, the value the first test expects at its start.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.smsconfigurations;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SMS settings at /api/v3/sms_configurations, served by SDPAPISmsConfigExecutor (GET = GET_ALL, POST = add, PUT = update). */
class SDPAPISmsConfigExecutorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * The password is an Object so that JSONObject.NULL can be passed. The actions array is put in
	 * as a string, not a JSONArray.
	 */
	private static JSONObject gateway(String url, Object password) {
		JSONObject action = new JSONObject().put("name", "send_sms").put("request_configs", new JSONObject()
				.put("request_params", new JSONObject().put("url", url).put("method", "POST"))
				.put("auth_details", new JSONObject().put("username", "u").put("password", password)));
		JSONObject service = new JSONObject().put("name", "Textit").put("actions", new JSONArray().put(action).toString());
		return new JSONObject().put("sms_configurations", new JSONObject().put("sms_mail", false).put("unicode_type", "UTF-8").put("integrations", service));
	}

	/**
	 * Reads the status of the first response_status entry, which is success or error in these
	 * tests.
	 */
	private static String status(JSONObject reply) {
		return reply.getJSONArray("response_status").getJSONObject(0).getString("status");
	}

	/**
	 * Both the GET answer and the PUT answer carry sms_configurations, so the same path serves
	 * both reads.
	 */
	private static JSONObject sendSmsConfigs(JSONObject reply) {
		return reply.getJSONObject("sms_configurations").getJSONObject("integrations").getJSONArray("actions").getJSONObject(0).getJSONObject("request_configs");
	}

	@Test
	void gatewaySavedReadBackAndStoredSecretKeptWhenOmitted() throws Exception {
		// The shipped data starts with sms_mail true; this holds only while every test here
		// restores it.
		assertTrue(api("GET", "/api/v3/sms_configurations", null).getJSONObject("sms_configurations").getBoolean("sms_mail"));
		assertEquals("success", status(api("POST", "/api/v3/sms_configurations", gateway("https://sms.example.com/send", "secret1"))));
		JSONObject read = api("GET", "/api/v3/sms_configurations", null);
		assertFalse(read.getJSONObject("sms_configurations").getBoolean("sms_mail"));
		assertEquals("secret1", sendSmsConfigs(read).getJSONObject("auth_details").getString("password"));
		// The password is sent as JSONObject.NULL, yet the stored secret1 comes back, while the
		// URL is replaced by the new one.
		JSONObject updated = api("PUT", "/api/v3/sms_configurations", gateway("https://sms.example.com/v2", JSONObject.NULL));
		assertEquals("secret1", sendSmsConfigs(updated).getJSONObject("auth_details").getString("password"));
		assertEquals("https://sms.example.com/v2", sendSmsConfigs(updated).getJSONObject("request_params").getString("url"));
		// A body that holds only sms_mail is accepted and turns mail delivery back on.
		assertEquals("success", status(api("PUT", "/api/v3/sms_configurations", new JSONObject("{\"sms_configurations\":{\"sms_mail\":true}}"))));
		assertTrue(api("GET", "/api/v3/sms_configurations", null).getJSONObject("sms_configurations").getBoolean("sms_mail"));
	}

	@Test
	void refusedUpdateKeepsTheSavedGateway() throws Exception {
		api("POST", "/api/v3/sms_configurations", gateway("https://sms.example.com/keep", "secret2"));
		try {
			// The update to an IP-address URL is expected to be refused, as the add is in the
			// third test; only the stored state is checked afterwards.
			api("PUT", "/api/v3/sms_configurations", gateway("http://10.1.2.3/send", "s"));
			JSONObject read = api("GET", "/api/v3/sms_configurations", null);
			assertEquals("https://sms.example.com/keep", sendSmsConfigs(read).getJSONObject("request_params").getString("url"));
		} finally {
			// The reset is in finally, so a failed assertion still leaves sms_mail true for the
			// other tests.
			api("PUT", "/api/v3/sms_configurations", new JSONObject("{\"sms_configurations\":{\"sms_mail\":true}}"));
		}
	}

	@Test
	void badInputIpUrlsAndNonAdminsAreRefused() throws Exception {
		// A body without sms_mail draws HTTP 400, and the answer names that field.
		JSONObject noMail = api("POST", "/api/v3/sms_configurations", new JSONObject("{\"sms_configurations\":{\"unicode_type\":\"UTF-8\"}}"));
		assertEquals(400, noMail.getInt("http_status"));
		assertTrue(noMail.toString().contains("sms_mail"));
		// integrations given as a string instead of an object gets status error.
		JSONObject notObject = api("PUT", "/api/v3/sms_configurations", new JSONObject("{\"sms_configurations\":{\"sms_mail\":false,\"integrations\":\"x\"}}"));
		assertEquals("error", status(notObject));
		JSONObject ipUrl = api("POST", "/api/v3/sms_configurations", gateway("http://10.1.2.3/send", "s"));
		assertTrue(ipUrl.getJSONArray("response_status").getJSONObject(0).getString("message").contains("IP address"));
		// With api.user.id set, the GET is refused and carries no settings. The property is
		// cleared in finally so it cannot affect later calls.
		System.setProperty("api.user.id", "1303");
		try {
			JSONObject denied = api("GET", "/api/v3/sms_configurations", null);
			assertEquals("error", status(denied));
			assertFalse(denied.has("sms_configurations"));
		} finally {
			System.clearProperty("api.user.id");
		}
	}
}
