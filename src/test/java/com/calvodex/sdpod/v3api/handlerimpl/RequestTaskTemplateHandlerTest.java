/*
 * Tests the links between task templates and request templates. A link is made either flat at
 * request_task_templates with both ids in the body, or nested under one request template's path.
 * associate builds the flat body with JSONObject.put, so the ids go in as numbers. The replies
 * show which request properties survive: ids and names the request template lacks are dropped,
 * names come back lowercased, and titles are trimmed. All tests share one server, so links from
 * earlier tests stay in the lists.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Task templates associated to request templates over HTTP: RequestTaskTemplateHandler and the checks of
 * TaskTemplateAssociationValidator (module of the task template, active and licensed request template,
 * request properties kept only when the template has them).
 */
class RequestTaskTemplateHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	private static JSONObject associate(long taskTemplate, long requestTemplate) throws Exception {
		return api("POST", "/api/v3/request_task_templates", new JSONObject().put("request_task_template",
				new JSONObject().put("task_template", new JSONObject().put("id", taskTemplate)).put("request_template", new JSONObject().put("id", requestTemplate))));
	}

	@Test
	void associateListUpdateDelete() throws Exception {
		// Task template 1 with request template 1 is accepted, and the reply expands the task
		// template with its title.
		JSONObject added = associate(1, 1).getJSONObject("request_task_template");
		assertEquals("Check cabling", added.getJSONObject("task_template").getString("title"));
		long id = added.getLong("id");
		// The nested list of request template 1 is searched for the new id, compared as strings
		// because list entries come back as plain maps.
		assertTrue(api("GET", "/api/v3/request_templates/1/request_task_templates", null).getJSONArray("request_task_templates").toList().stream()
				.anyMatch(t -> ((java.util.Map<?, ?>) t).get("id").toString().equals(String.valueOf(id))));
		// Of the two udf ids sent, only 301 survives, named udf_sline_301; the other is dropped,
		// not refused.
		JSONObject props = api("PUT", "/api/v3/request_task_templates/" + id, new JSONObject(
				"{\"request_task_template\":{\"request_template\":{\"id\":1},\"request_properties\":{\"request_udf_fields\":[{\"id\":301},{\"id\":302}]}}}"))
				.getJSONObject("request_task_template").getJSONObject("request_properties");
		assertEquals(1, props.getJSONArray("request_udf_fields").length());
		assertEquals("udf_sline_301", props.getJSONArray("request_udf_fields").getJSONObject(0).getString("name"));
		assertEquals(2000, code(api("DELETE", "/api/v3/request_task_templates/" + id, null)));
	}

	@Test
	void moduleTemplateStateAndLicenceChecks() throws Exception {
		// Task template 2 is refused with an error on the field task_template, while task template
		// 3 is accepted.
		assertEquals("task_template", associate(2, 1).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		assertEquals(2000, code(associate(3, 1)));
		// Request template 3 gives 4001 and request template 2 gives 7001, so the two
		// request-template checks answer with different codes.
		assertEquals(4001, code(associate(1, 3)));
		assertEquals(7001, code(associate(1, 2)));
		// title is refused in the flat form, although the nested form below accepts it.
		JSONObject extra = new JSONObject("{\"request_task_template\":{\"task_template\":{\"id\":1},\"request_template\":{\"id\":1},\"title\":\"x\"}}");
		assertEquals(4001, code(api("POST", "/api/v3/request_task_templates", extra)));
		// udf id 301 is a field request template 1 has, so the properties are kept and the add
		// succeeds.
		JSONObject props = new JSONObject("{\"request_task_template\":{\"task_template\":{\"id\":3},\"request_template\":{\"id\":1},\"request_properties\":{\"udf_fields\":[{\"id\":301}]}}}");
		assertEquals(2000, code(api("POST", "/api/v3/request_task_templates", props)));
	}

	@Test
	void nestedAddTrimsAndKeepsOnlyTheTemplatesFields() throws Exception {
		// system_fields mixes a name, an id and an unknown name; udf_fields gives 301 by name and
		// again by id, plus the unknown 999.
		JSONObject added = api("POST", "/api/v3/request_templates/1/request_task_templates", new JSONObject(
				"{\"request_task_template\":{\"title\":\"  Verify backups \",\"request_properties\":{\"system_fields\":[{\"name\":\"Priority\"},{\"id\":11},{\"name\":\"colour\"}],"
						+ "\"udf_fields\":[{\"name\":\"udf_sline_301\"},{\"id\":301},{\"id\":999}]}}}")).getJSONObject("request_task_template");
		assertEquals("Verify backups", added.getString("title"));
		// The name and the id of 301 collapse into one entry and 999 is dropped, leaving one field
		// with id 301.
		assertEquals(1, added.getJSONObject("request_properties").getJSONArray("udf_fields").length());
		assertEquals(301, added.getJSONObject("request_properties").getJSONArray("udf_fields").getJSONObject(0).getLong("id"));
		JSONObject got = api("GET", "/api/v3/request_templates/1/request_task_templates/" + added.getLong("id"), null).getJSONObject("request_task_template");
		// Priority sent by name is returned as priority, and has_properties is not part of the
		// reply.
		assertEquals("priority", got.getJSONObject("request_properties").getJSONArray("system_fields").getJSONObject(0).getString("name"));
		assertFalse(got.has("has_properties"));
		// A title that is blank after trimming is refused with 4012.
		assertEquals(4012, code(api("POST", "/api/v3/request_templates/1/request_task_templates", new JSONObject("{\"request_task_template\":{\"title\":\" \"}}"))));
	}
}
