/*
 * Tests request timers: their metainfo, the templates they are tied to, and the actions they run
 * on matching requests. A timer gets its criteria or templates when it is added and its actions
 * afterwards under its actions path. Its effect shows on requests added later, which gain
 * technician 1 when the timer matches them. The server starts once for the class, so timers from
 * earlier tests stay active for requests made in later ones.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Request timers over HTTP: RequestTimerHandler's metainfo (templates link, association limit from global config). */
class RequestTimerHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void metainfoLinksTemplatesAndPublishesTheLimit() throws Exception {
		// metainfo is read with no input.
		JSONObject meta = api("GET", "/api/v3/request_timers/metainfo", null).getJSONObject("request_timer");
		JSONObject assoc = meta.getJSONObject("fields").getJSONObject("associated_templates");
		// The limit is published as a number on the associated_templates field itself.
		assertEquals(5, assoc.getInt("max_templates_count"));
		// The href carries its input_data unencoded, and it holds the same for timer filter used
		// below to list templates.
		assertEquals("request_templates?input_data={\"list_info\":{\"search_fields\":{\"for\":\"timer\"}}}",
				assoc.getJSONObject("fields").getJSONObject("templates").getString("href"));
		assertTrue(meta.getJSONArray("action_types").toList().contains("stop_timer"));
	}

	@Test
	void templatesAreStoredAndTheirLinkIsAnswered() throws Exception {
		// templates is an array of objects, and the reply lists both templates given.
		JSONObject timer = api("POST", "/api/v3/request_timers", new JSONObject("{\"request_timer\":{\"name\":\"Two templates\",\"templates\":[{\"id\":1},{\"id\":901}]}}"));
		assertEquals(2, timer.getJSONObject("request_timer").getJSONObject("associated_templates").getJSONArray("templates").length());
		// A single object in place of the array is refused with 4001.
		assertEquals(4001, code(api("POST", "/api/v3/request_timers", new JSONObject("{\"request_timer\":{\"name\":\"Bad\",\"templates\":{\"id\":1}}}"))));
		// The timer filter lists templates, while any other for value, here alarm, is refused.
		JSONObject forTimer = new JSONObject("{\"list_info\":{\"search_fields\":{\"for\":\"timer\"}}}");
		assertTrue(api("GET", "/api/v3/request_templates", forTimer).getJSONArray("request_templates").length() > 0);
		forTimer.getJSONObject("list_info").getJSONObject("search_fields").put("for", "alarm");
		assertEquals(4001, code(api("GET", "/api/v3/request_templates", forTimer)));
	}

	@Test
	void actionsRunOnTheRequestsTheTimerMatches() throws Exception {
		// The criteria value vpn matches the subject VPN broken despite the case.
		long timer = api("POST", "/api/v3/request_timers", new JSONObject("{\"request_timer\":{\"name\":\"VPN\",\"criteria\":[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"vpn\"}]}}"))
				.getJSONObject("request_timer").getLong("id");
		// The action is added after the timer and applies to requests added later.
		assertEquals(2000, code(api("POST", "/api/v3/request_timers/" + timer + "/actions",
				new JSONObject("{\"request_timer_action\":{\"type\":\"field_update\",\"field_update\":{\"technician\":{\"id\":1}}}}"))));
		long vpn = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"VPN broken\"}}")).getJSONObject("request").getLong("id");
		long printer = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Printer jam\"}}")).getJSONObject("request").getLong("id");
		// The matching request gets technician 1, and the other keeps a null technician.
		assertEquals("1", api("GET", "/api/v3/requests/" + vpn, null).getJSONObject("request").getJSONObject("technician").getString("id"));
		assertTrue(api("GET", "/api/v3/requests/" + printer, null).getJSONObject("request").isNull("technician"));
	}

	@Test
	void aTimerActsOnlyOnRequestsOfItsTemplates() throws Exception {
		// A template id that does not exist is refused when the timer is added.
		assertEquals(4001, code(api("POST", "/api/v3/request_timers", new JSONObject("{\"request_timer\":{\"name\":\"Unknown\",\"templates\":[{\"id\":99999}]}}"))));
		long timer = api("POST", "/api/v3/request_timers", new JSONObject("{\"request_timer\":{\"name\":\"Laptops\",\"templates\":[{\"id\":901}]}}"))
				.getJSONObject("request_timer").getLong("id");
		api("POST", "/api/v3/request_timers/" + timer + "/actions", new JSONObject("{\"request_timer_action\":{\"type\":\"field_update\",\"field_update\":{\"technician\":{\"id\":1}}}}"));
		// Without any criteria, the timer matches the request with template 901 and leaves the
		// request that has no template alone.
		long laptop = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Laptop\",\"template\":{\"id\":901}}}")).getJSONObject("request").getLong("id");
		long other = api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Chair\"}}")).getJSONObject("request").getLong("id");
		assertEquals("1", api("GET", "/api/v3/requests/" + laptop, null).getJSONObject("request").getJSONObject("technician").getString("id"));
		assertTrue(api("GET", "/api/v3/requests/" + other, null).getJSONObject("request").isNull("technician"));
	}
}
