/*
 * Checks that embedding Zia through the v3 API follows the bot switch driven by the AI servlet. An
 * add is refused with 4000 while the bot is off, succeeds after enable_bot, and is refused again
 * after disable_bot. The test ends with the bot disabled.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.sdpai.utils.AITestSupport.servlet;
import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Embedding Zia over the v3 API (EmbedZiaValidator), switched by the AI servlet's enable_bot/disable_bot. */
class EmbedZiaValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void embeddingNeedsTheBotEnabled() throws Exception {
		JSONObject embed = new JSONObject("{\"embed_zia\":{\"name\":\"intranet\",\"domain\":\"intranet.example\"}}");
		// The bot starts off, so the embed is refused before enable_bot is sent.
		assertEquals(4000, api("POST", "/api/v3/embed_zia", embed).getJSONObject("response_status").getInt("status_code"));
		assertEquals("success", servlet("POST", "command", "enable_bot").getString("status"));
		assertEquals("intranet", api("POST", "/api/v3/embed_zia", embed).getJSONObject("embed_zia").getString("name"));
		servlet("POST", "command", "disable_bot");
		assertEquals(4000, api("POST", "/api/v3/embed_zia", embed).getJSONObject("response_status").getInt("status_code"));
	}
}
