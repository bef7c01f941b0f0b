/*
 * Drives request business rules end to end through the HTTP helpers of ApiTestSupport, with one
 * fresh server start shared by every test in the class. The helpers rule and request build JSON
 * bodies by string concatenation and wrap them in the request_business_rule or request envelope.
 * rule also attaches one field_update action and asserts it was accepted. Rules are never cleaned
 * up between tests, so rules left enabled by one test still run on requests made in later tests,
 * and the subjects and statuses each test uses matter.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Business rules of requests over HTTP: RequestBusinessRuleHandler, their actions (RequestRuleActionHandler,
 * RequestRuleActionTransformer), criteria checked by RequestWorkFlowCriteriaValidator, and the rules run by
 * WorkOrderListener when a request is added or updated.
 */
class RequestBusinessRuleHandlerTest {
	/**
	 * Base path of the rule collection; each rule's actions live under RULES/{id}/actions.
	 */
	private static final String RULES = "/api/v3/request_business_rules";

	/**
	 * Runs once for the class, so all tests share the same server data, including any rules
	 * earlier tests left enabled.
	 */
	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Creates a rule for a single event, then one field_update action on it, and returns the rule
	 * id. criteria and fieldUpdate are spliced in unquoted, while name and event go inside quotes,
	 * so callers pass JSON for the former and plain text for the latter.
	 */
	private static long rule(String name, String criteria, String event, String fieldUpdate) throws Exception {
		long id = api("POST", RULES, new JSONObject("{\"request_business_rule\":{\"name\":\"" + name + "\",\"criteria\":" + criteria + ",\"events\":[\"" + event + "\"]}}"))
				.getJSONObject("request_business_rule").getLong("id");
		JSONObject action = api("POST", RULES + "/" + id + "/actions", new JSONObject("{\"request_rule_action\":{\"type\":\"field_update\",\"field_update\":" + fieldUpdate + "}}"));
		// A rule without its action never changes a request, so a refused action fails here and
		// not later in a confusing status check.
		assertEquals(2000, code(action));
		return id;
	}

	/**
	 * Wraps body in a request envelope and unwraps the request object from the reply; GET calls
	 * pass {} as an empty body.
	 */
	private static JSONObject request(String method, String path, String body) throws Exception {
		return api(method, path, new JSONObject("{\"request\":" + body + "}")).getJSONObject("request");
	}

	@Test
	void rulesRunWhenRequestsAreAddedAndUpdated() throws Exception {
		// The create rule keeps its id so its actions can be read and the rule deleted later; it
		// sets status id 2, which the assertions below show is named Onhold.
		long onAdd = rule("Printers on hold", "[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"printer\"}]", "create", "{\"status\":{\"id\":2}}");
		// Edit rule keyed on status.id 2: it does not fire when a request is created, only when an
		// existing request is updated while in that status.
		rule("Assign held", "[{\"field\":\"status.id\",\"condition\":\"is\",\"value\":2}]", "edit", "{\"technician\":{\"id\":1}}");
		// The subject Printer jam matches contains printer despite the capital letter, so the
		// status in the create reply is already Onhold.
		assertEquals("Onhold", request("POST", "/api/v3/requests", "{\"subject\":\"Printer jam\",\"status\":{\"id\":1}}").getJSONObject("status").getString("name"));
		// A subject without printer leaves the create rule idle, so the request stays Open.
		long other = request("POST", "/api/v3/requests", "{\"subject\":\"VPN down\",\"status\":{\"id\":1}}").getLong("id");
		assertEquals("Open", request("GET", "/api/v3/requests/" + other, "{}").getJSONObject("status").getString("name"));
		// Moving the request to status 2 by PUT fires the edit rule, which assigns technician 1,
		// shown by name as Admin.
		request("PUT", "/api/v3/requests/" + other, "{\"status\":{\"id\":2}}");
		assertEquals("Admin", request("GET", "/api/v3/requests/" + other, "{}").getJSONObject("technician").getString("name"));
		JSONObject actions = api("GET", RULES + "/" + onAdd + "/actions", null);
		// The listed action shows its status by name, not only the id it was stored with.
		assertEquals("Onhold", actions.getJSONArray("request_rule_actions").getJSONObject(0).getJSONObject("field_update").getJSONObject("status").getString("name"));
		// Once the create rule is deleted, a matching subject no longer changes the status of a
		// new request.
		assertEquals(2000, code(api("DELETE", RULES + "/" + onAdd, null)));
		assertEquals("Open", request("POST", "/api/v3/requests", "{\"subject\":\"Printer again\",\"status\":{\"id\":1}}").getJSONObject("status").getString("name"));
	}

	@Test
	void criteriaAreCheckedAgainstRequestFields() throws Exception {
		// Template filled by format with the field and the condition; the value is always the
		// string x.
		String base = "{\"request_business_rule\":{\"name\":\"r\",\"criteria\":[{\"field\":\"%s\",\"condition\":\"%s\",\"value\":\"x\"}]}}";
		// An unknown field is refused with 4001.
		assertEquals(4001, code(api("POST", RULES, new JSONObject(String.format(base, "colour", "is")))));
		// The condition between is refused for a text field such as subject.
		assertEquals(4001, code(api("POST", RULES, new JSONObject(String.format(base, "subject", "between")))));
		// The additional pick-list field udf_pick_301 takes contains but not greater than.
		assertEquals(4001, code(api("POST", RULES, new JSONObject(String.format(base, "udf_fields.udf_pick_301", "greater than")))));
		assertEquals(2000, code(api("POST", RULES, new JSONObject(String.format(base, "udf_fields.udf_pick_301", "contains")))));
		// A valid rule, used only to show that an unknown action type is refused.
		long id = api("POST", RULES, new JSONObject(String.format(base, "subject", "is"))).getJSONObject("request_business_rule").getLong("id");
		assertEquals(4001, code(api("POST", RULES + "/" + id + "/actions", new JSONObject("{\"request_rule_action\":{\"type\":\"teleport\"}}"))));
	}

	@Test
	void listsNeedAGroupCriteriaAndMetainfoAModuleType() throws Exception {
		// Both rules below go into this group so that their order values can be compared.
		long group = api("POST", "/api/v3/request_rule_groups", new JSONObject("{\"request_rule_group\":{\"name\":\"Incidents\"}}")).getJSONObject("request_rule_group").getLong("id");
		JSONObject r1 = api("POST", RULES, new JSONObject("{\"request_business_rule\":{\"name\":\"g1\",\"group\":{\"id\":" + group + "}}}")).getJSONObject("request_business_rule");
		JSONObject r2 = api("POST", RULES, new JSONObject("{\"request_business_rule\":{\"name\":\"g2\",\"group\":{\"id\":" + group + "}}}")).getJSONObject("request_business_rule");
		// Each new rule in a group takes the next order, one above the rule added before it.
		assertEquals(r1.getLong("order") + 1, r2.getLong("order"));
		// Listing needs search criteria on the group: none, or criteria on name alone, gives 4012.
		assertEquals(4012, code(api("GET", RULES, null)));
		assertEquals(4012, code(api("GET", RULES, new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is\",\"value\":\"g1\"}}}"))));
		// Criteria on group.name is accepted and returns exactly the two rules of this test's
		// group.
		assertEquals(2, api("GET", RULES, new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"group.name\",\"condition\":\"is\",\"value\":\"Incidents\"}}}"))
				.getJSONArray("request_business_rules").length());
		// metainfo needs a module_type in its input; with one, the fields include criteria but not
		// module_type itself.
		assertEquals(4001, code(api("GET", RULES + "/metainfo", null)));
		JSONObject fields = api("GET", RULES + "/metainfo", new JSONObject("{\"module_type\":\"incident_request\"}")).getJSONObject("request_business_rule").getJSONObject("fields");
		assertTrue(fields.has("criteria") && !fields.has("module_type"));
	}

	@Test
	void setSlaActionShowsItsSlaAction() throws Exception {
		// Rule on create with no criteria, used only to hold two set_sla actions.
		long id = api("POST", RULES, new JSONObject("{\"request_business_rule\":{\"name\":\"VIP SLA\",\"events\":[\"create\"]}}")).getJSONObject("request_business_rule").getLong("id");
		assertEquals(2000, code(api("POST", RULES + "/" + id + "/actions", new JSONObject("{\"request_rule_action\":{\"type\":\"set_sla\",\"set_sla\":{\"id\":1}}}"))));
		// SLA id 77 matches no known SLA; its reply is not checked here, only how it is listed
		// below.
		api("POST", RULES + "/" + id + "/actions", new JSONObject("{\"request_rule_action\":{\"type\":\"set_sla\",\"set_sla\":{\"id\":77}}}"));
		JSONArray actions = api("GET", RULES + "/" + id + "/actions", null).getJSONArray("request_rule_actions");
		// Actions come back in the order they were added; the first, SLA id 1, is expanded into an
		// sla object named High SLA.
		assertEquals("High SLA", actions.getJSONObject(0).getJSONObject("set_sla").getJSONObject("sla").getString("name"));
		// an unknown SLA action is left as given
		assertEquals("{\"id\":77}", actions.getJSONObject(1).getJSONObject("set_sla").toString());
	}

	@Test
	void aRuleCompletesOnlyARequestWithAResolution() throws Exception {
		// Edit rule setting status id 4, shown as Resolved, on requests whose subject contains
		// toner.
		rule("Resolve toner", "[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"toner\"}]", "edit", "{\"status\":{\"id\":4}}");
		// Both requests are created without a status, and the edit rule does not run on create.
		long bare = request("POST", "/api/v3/requests", "{\"subject\":\"toner low\"}").getLong("id");
		long done = request("POST", "/api/v3/requests", "{\"subject\":\"toner out\",\"resolution\":{\"content\":\"Refilled\"}}").getLong("id");
		// Updating an unrelated field fires the edit rule on both requests, but only the one with
		// a resolution moves to Resolved; the bare one stays Open.
		assertEquals("Open", request("PUT", "/api/v3/requests/" + bare, "{\"description\":\"x\"}").getJSONObject("status").getString("name"));
		assertEquals("Resolved", request("PUT", "/api/v3/requests/" + done, "{\"description\":\"x\"}").getJSONObject("status").getString("name"));
	}
}
