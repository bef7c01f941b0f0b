/*
 * Drives the chat settings endpoint: put wraps a JSON array of parameter/value pairs into the
 * request body, and byParameter flattens the returned list into a map so each test can look
 * settings up by name. The server starts once for the class, so settings written by one test are
 * still stored when the next test runs. Every write except the last in badValuesAreRefused sends
 * IS_DEFAULT_SITE_ADDED, which lets the handler reach its value checks.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chat settings over the v3 API (ChatSettingHandler). */
class ChatSettingHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * The settings text is spliced in unparsed, so it must be a valid JSON array or the JSONObject
	 * constructor throws before any call is made.
	 */
	private static JSONObject put(String settings) throws Exception {
		return api("PUT", "/api/v3/chat_settings", new JSONObject("{\"chat_settings\":" + settings + "}"));
	}

	/**
	 * Null entries are skipped, and a parameter that appears twice keeps the later value. Values
	 * keep their JSON type, so the string "true" and the boolean true compare as different.
	 */
	private static Map<String, Object> byParameter(JSONObject answer) {
		Map<String, Object> map = new HashMap<>();
		JSONArray arr = answer.getJSONArray("chat_settings");
		for (int i = 0; i < arr.length(); i++) {
			if (!arr.isNull(i)) {
				map.put(arr.getJSONObject(i).getString("parameter"), arr.getJSONObject(i).get("value"));
			}
		}
		return map;
	}

	@Test
	void saveAndReadChatSettings() throws Exception {
		// EXCLUDE_INCLUDE_SITES is sent as a string that holds a JSON array of sites, not as an
		// array itself.
		JSONObject saved = put("[{\"parameter\":\"IS_CHAT_ENABLED\",\"value\":\"true\"},{\"parameter\":\"CHAT_WAIT_TIME\",\"value\":\"400\"},"
				+ "{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"},"
				+ "{\"parameter\":\"EXCLUDE_INCLUDE_SITES\",\"value\":\"[{\\\"id\\\":-1,\\\"name\\\":\\\"Default\\\"},{\\\"id\\\":5,\\\"name\\\":\\\"Berlin\\\"}]\"}]");
		assertEquals(2000, saved.getJSONObject("response_status").getInt("status_code"));
		Map<String, Object> settings = byParameter(api("GET", "/api/v3/chat_settings", null));
		assertEquals("true", settings.get("IS_CHAT_ENABLED"));
		// Saved as 400 and read back as 300. IS_DEFAULT_SITE_ADDED is likewise sent as false and
		// read back as "true".
		assertEquals("300", settings.get("CHAT_WAIT_TIME"));
		assertEquals("true", settings.get("IS_DEFAULT_SITE_ADDED"));
		// Compared as a boolean, so the answer must hold false as a JSON boolean, not as the
		// string "false".
		assertEquals(false, settings.get("EMBED_ZIA_ENABLED"));
		// This is only a substring check, so it passes whether the sites come back as a string or
		// as an array.
		assertEquals(true, String.valueOf(settings.get("EXCLUDE_INCLUDE_SITES")).contains("Berlin"));
	}

	@Test
	void answerKeepsItsBuiltSettingsWhenAnEchoedOneIsStored() throws Exception {
		// The write stores EMBED_ZIA_ENABLED, and the read must still carry EXTERNAL_CHAT
		// alongside it.
		put("[{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"},{\"parameter\":\"EMBED_ZIA_ENABLED\",\"value\":false}]");
		assertEquals(true, byParameter(api("GET", "/api/v3/chat_settings", null)).containsKey("EXTERNAL_CHAT"));
	}

	@Test
	void badValuesAreRefused() throws Exception {
		JSONObject notBoolean = put("[{\"parameter\":\"IS_CHAT_ENABLED\",\"value\":\"yes\"},{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"}]");
		assertEquals(4001, notBoolean.getJSONObject("response_status").getInt("status_code"));
		JSONObject waitTime = put("[{\"parameter\":\"CHAT_WAIT_TIME\",\"value\":\"soon\"},{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"}]");
		// Besides refusing the write, the answer's first message names the offending parameter in
		// its field.
		assertEquals("CHAT_WAIT_TIME", waitTime.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		JSONObject criterion = put("[{\"parameter\":\"CHAT_INC_EXC_CRIT\",\"value\":\"SOME\"},{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"}]");
		assertEquals(4001, criterion.getJSONObject("response_status").getInt("status_code"));
		// the handler needs IS_DEFAULT_SITE_ADDED among the settings sent
		assertEquals(4012, put("[{\"parameter\":\"IS_CHAT_ENABLED\",\"value\":\"true\"}]").getJSONObject("response_status").getInt("status_code"));
	}
}
