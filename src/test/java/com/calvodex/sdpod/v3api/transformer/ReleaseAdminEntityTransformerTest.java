package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Release roles and statuses through ReleaseAdminEntityTransformer. */
class ReleaseAdminEntityTransformerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void rolesGetTheirXpathAndStatusTemplatesLoseTheirUsers() throws Exception {
		JSONArray roles = call("GET", "/release_roles", null).getJSONArray("release_roles");
		assertEquals("release.release_manager", roles.getJSONObject(0).getString("xpath"));
		assertEquals("release.roles[?(@.role.id==4)].user", roles.getJSONObject(3).getString("xpath"));
		JSONObject template = call("GET", "/release_statuses/1", null).getJSONObject("release_status").getJSONObject("notification_template");
		assertEquals(1, template.getJSONObject("notify_to").getJSONArray("roles").getInt(0));
		assertFalse(template.has("users"));
	}
}
