/*
 * Checks release roles, release statuses and user notification templates through the v3 release
 * calls. The server is started once for the class, so all three tests share one database.
 * Templates 2 and status 3 are touched by more than one test, which means a later test sees what
 * an earlier one left. The tests read roles and their xpaths, check which template bodies are
 * refused, and check that a template is protected from deletion while a release or change status
 * points at it.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Release roles and statuses through ReleaseAdminEntityTransformer. */
class ReleaseAdminEntityTransformerTest {

	/**
	 * Runs once per class rather than per test, so records added by one test stay visible to the
	 * others.
	 */
	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void rolesGetTheirXpathAndStatusTemplatesLoseTheirUsers() throws Exception {
		JSONArray roles = call("GET", "/release_roles", null).getJSONArray("release_roles");
		assertEquals("release.release_manager", roles.getJSONObject(0).getString("xpath"));
		// The first role is addressed by a plain field path, while the fourth is addressed by a
		// JSONPath filter on role id 4 inside release.roles.
		assertEquals("release.roles[?(@.role.id==4)].user", roles.getJSONObject(3).getString("xpath"));
		JSONObject template = call("GET", "/release_statuses/1", null).getJSONObject("release_status").getJSONObject("notification_template");
		assertEquals(1, template.getJSONObject("notify_to").getJSONArray("roles").getInt(0));
		// The status's template lists its recipients only as role ids under notify_to; no "users"
		// key is sent back.
		assertFalse(template.has("users"));
	}

	@Test
	void aStatusWithoutTemplateIsListedAndATemplateKeepsItsRecipients() throws Exception {
		// A missing notify_to and a null notify_to both get 4012, while notify_to given as a bare
		// array instead of an object with a roles list gets 4001, on both update and add.
		assertEquals(4012, code(call("POST", "/user_notification_templates", "{\"user_notification_template\":{\"name\":\"Nobody\"}}")));
		assertEquals(4012, code(call("PUT", "/user_notification_templates/2", "{\"user_notification_template\":{\"notify_to\":null}}")));
		assertEquals(4001, code(call("PUT", "/user_notification_templates/2", "{\"user_notification_template\":{\"notify_to\":[1,2]}}")));
		assertEquals(4001, code(call("POST", "/user_notification_templates", "{\"user_notification_template\":{\"name\":\"Listed\",\"notify_to\":[1]}}")));
		call("POST", "/release_statuses", "{\"release_status\":{\"name\":\"On hold\",\"stage\":{\"id\":1}}}");
		// row_count 50 lets the whole status list fit in one page, so the status just added is the
		// last entry.
		JSONArray statuses = call("GET", "/release_statuses", "{\"list_info\":{\"row_count\":50}}").getJSONArray("release_statuses");
		assertFalse(statuses.getJSONObject(statuses.length() - 1).has("notification_template"));
		JSONObject release = call("POST", "/releases", "{\"release\":{\"title\":\"After the hold\"}}").getJSONObject("release");
		// A release added after the extra status still starts in the status whose internal_name is
		// "requested", so adding a status does not change the starting status.
		assertEquals("requested", release.getJSONObject("status").getString("internal_name"));
	}

	@Test
	void aTemplateAStatusUsesIsNotDeleted() throws Exception {
		String template = "{\"user_notification_template\":{\"name\":\"Held\",\"notify_to\":{\"roles\":[1]}}}";
		// The same template body is posted twice to get two separate ids: one is bound to a
		// release status and the other to a change status.
		long release = call("POST", "/user_notification_templates", template).getJSONObject("user_notification_template").getLong("id");
		long change = call("POST", "/user_notification_templates", template).getJSONObject("user_notification_template").getLong("id");
		call("PUT", "/release_statuses/3", "{\"release_status\":{\"notification_template\":{\"id\":" + release + "}}}");
		call("PUT", "/change_statuses/2", "{\"change_status\":{\"notification_template\":{\"id\":" + change + ",\"subject\":\"s\"}}}");
		// Both deletes are refused with 4005 while a status still points at the template.
		assertEquals(4005, code(call("DELETE", "/user_notification_templates/" + release, null)));
		assertEquals(4005, code(call("DELETE", "/user_notification_templates/" + change, null)));
		assertEquals(2000, code(call("GET", "/release_statuses/3", null)));
		// Moving release status 3 to template 2 frees the first template, so its delete then
		// returns 2000. The change-side template stays bound.
		call("PUT", "/release_statuses/3", "{\"release_status\":{\"notification_template\":{\"id\":2}}}");
		assertEquals(2000, code(call("DELETE", "/user_notification_templates/" + release, null)));
	}
}
