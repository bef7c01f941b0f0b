/*
 * Places resource sections on request templates through the v3 API and checks that placement reads
 * each template's current state. Data is reloaded before every test, because placing and deleting
 * change the templates. The tests cover success on template 1, refusal on template 901, which
 * already holds the section's question, and refusal once template 2 is marked deleted.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Resource sections placed on request templates (/request_templates/{id}/resource_sections): the template
 * form comes from the template cache (RequestTemplateCacheUtil) and the section's questions are checked
 * against the template's. Shipped data: template 901 holds section 1 (question 101 "Laptop model").
 */
class RequestTemplateCacheUtilTest {

	@BeforeEach
	void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Wraps the section id in the template_resource_section body that the endpoint reads.
	 */
	private static JSONObject place(long template, long section) throws Exception {
		return api("POST", "/api/v3/request_templates/" + template + "/resource_sections",
				new JSONObject().put("template_resource_section", new JSONObject().put("resource_section", new JSONObject().put("id", section))));
	}

	private static JSONObject status(JSONObject r) {
		return r.getJSONObject("response_status");
	}

	@Test
	void placesSectionOnTemplate() throws Exception {
		JSONObject placed = place(1, 1);
		assertEquals(2000, status(placed).getInt("status_code"));
		// The template's name is filled in by the server; the input held only the template id.
		assertEquals("Default Request", placed.getJSONObject("template_resource_section").getJSONObject("template").getString("name"));
	}

	@Test
	void questionAlreadyOnTemplateIsRefused() throws Exception {
		JSONObject again = place(901, 1);
		assertEquals(4004, status(again).getInt("status_code"));
		// The refusal message names the question already on the template.
		assertTrue(status(again).getJSONArray("messages").getJSONObject(0).getString("message").contains("Laptop model"));
	}

	@Test
	void cachedTemplatesFollowChanges() throws Exception {
		// Template 2 is read while it is live, so the later refusal shows that the delete reached
		// the template form used for placement.
		assertEquals(2000, status(place(2, 3)).getInt("status_code"));
		api("PUT", "/api/v3/request_templates/2", new JSONObject("{\"request_template\":{\"deleted\":true}}"));
		// After the delete, placing another section draws 4007.
		assertEquals(4007, status(place(2, 2)).getInt("status_code"));
	}
}
