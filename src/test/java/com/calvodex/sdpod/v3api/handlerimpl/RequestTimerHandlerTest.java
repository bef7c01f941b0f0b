package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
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
		JSONObject meta = api("GET", "/api/v3/request_timers/metainfo", null).getJSONObject("request_timer");
		JSONObject assoc = meta.getJSONObject("fields").getJSONObject("associated_templates");
		assertEquals(5, assoc.getInt("max_templates_count"));
		assertEquals("request_templates?input_data={\"list_info\":{\"search_fields\":{\"for\":\"timer\"}}}",
				assoc.getJSONObject("fields").getJSONObject("templates").getString("href"));
		assertTrue(meta.getJSONArray("action_types").toList().contains("stop_timer"));
	}
}
