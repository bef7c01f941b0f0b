/*
 * Checks the workflow endpoints and the parts reached through workflows (statements, connectors,
 * statement attributes, allowed values, history) against a store started once for the class.
 * Workflows of the licensed modules are refused with 4002 on every path that reaches them, while
 * problem-module workflows go through. For that reason most tests build their own problem workflow
 * (module id 3) and work on it. Workflows added by one test stay in the store for the others, but
 * unvalidated ones never appear in list().
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static com.calvodex.servicedesk.server.ApiTestSupport.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Workflows through the v3 API (WFHandler, WorkflowTransformer, WorkflowEntityListener). Change and
 * release workflows sit behind the module licence (WFLicenseUtil), which refuses; a problem-module
 * workflow takes the handler's default role check. Data: workflow 1 (change), 2 (problem, default).
 */
class WFHandlerTest {

	/**
	 * Started once for the whole class, so workflows added or deleted by one test remain so for
	 * the others.
	 */
	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	private static JSONObject workflow(String json) {
		// Wraps the given workflow fields in the workflow envelope the endpoints expect.
		return new JSONObject().put("workflow", new JSONObject(json));
	}

	private static JSONArray list() throws Exception {
		// Returns only the workflows the list endpoint shows; as the first test shows, unvalidated
		// workflows are left out.
		return api("GET", "/api/v3/workflows", null).getJSONArray("workflows");
	}

	@Test
	void addListGetUpdateDelete() throws Exception {
		// Module id 3 is the problem module, as the reply's module name confirms, and its
		// workflows pass the licence check.
		JSONObject added = api("POST", "/api/v3/workflows", workflow("{\"name\":\"Major problems\",\"module\":{\"id\":3},\"validated\":true,\"is_default\":true}"));
		assertEquals(2000, code(added));
		long id = added.getJSONObject("workflow").getLong("id");
		assertEquals("problem", added.getJSONObject("workflow").getJSONObject("module").getString("name"));
		// the new default clears the module's earlier default (workflow 2)
		assertFalse(api("GET", "/api/v3/workflows/2", null).getJSONObject("workflow").getBoolean("is_default"));
		// the problem module has no workflow validation (WorkflowUtil.getInstance): the new one stays unvalidated and unlisted
		assertFalse(added.getJSONObject("workflow").getBoolean("validated"));
		// The one listed workflow is the shipped problem workflow 2: change workflows are never
		// listed, and the new one is not validated.
		assertEquals(1, list().length());

		// inactive is sent as false because a default workflow may not be made inactive, as
		// defaultAndValidationRules shows.
		JSONObject updated = api("PUT", "/api/v3/workflows/" + id, workflow("{\"description\":\"P1 and P2\",\"is_default\":false,\"inactive\":false}"));
		assertEquals("P1 and P2", updated.getJSONObject("workflow").getString("description"));
		// the module's default stays default until another workflow is made default
		assertTrue(updated.getJSONObject("workflow").getBoolean("is_default"));
		// a rename keeps the shipped problem workflow validated and listed
		assertEquals(2000, code(api("PUT", "/api/v3/workflows/2", workflow("{\"name\":\"Problems\"}"))));
		assertEquals(1, list().length());

		// Workflow 2 can be deleted because the add above took the module's default from it;
		// deleting a default workflow is refused.
		assertEquals(2000, code(api("DELETE", "/api/v3/workflows/2", null)));
		// A missing workflow on GET is reported through http_status 404, unlike the 4007 code that
		// the invalidate call gives.
		assertEquals(404, api("GET", "/api/v3/workflows/2", null).getInt("http_status"));
	}

	@Test
	void changeAndReleaseWorkflowsNeedTheModuleLicence() throws Exception {
		// Workflow 1 is a change workflow, so even reading it is refused with 4002.
		assertEquals(4002, code(api("GET", "/api/v3/workflows/1", null)));
		// A module given by name is checked like one given by id.
		assertEquals(4002, code(api("POST", "/api/v3/workflows", workflow("{\"name\":\"CAB\",\"module\":{\"name\":\"change\"}}"))));
		// a module given by id is resolved before the licence check
		assertEquals(4002, code(api("POST", "/api/v3/workflows", workflow("{\"name\":\"Rollout\",\"module\":{\"id\":2}}"))));
		// An id sent as a string is resolved like a numeric one.
		assertEquals(4002, code(api("POST", "/api/v3/workflows", workflow("{\"name\":\"Rollout\",\"module\":{\"id\":\"1\"}}"))));
		// a name given beside the id is the stored module's
		assertEquals(4002, code(api("POST", "/api/v3/workflows", workflow("{\"name\":\"Rollout\",\"module\":{\"id\":\"2\",\"name\":\"problem\"}}"))));
		// a client's call on their statements and connectors is checked as the workflow is
		assertEquals(4002, code(api("GET", "/api/v3/workflows/1/statements", null)));
		// Workflow 3 is refused here and in the update below, so its stored module is one of the
		// licensed ones.
		assertEquals(4002, code(api("DELETE", "/api/v3/workflows/3/connectors/10", null)));
		// A statement reached by its own path, not through its workflow, is still refused because
		// statement 2 belongs to one of those workflows.
		assertEquals(4002, code(api("PUT", "/api/v3/statements/2", new JSONObject("{\"statement\":{\"name\":\"x\"}}"))));
		// and on a statement's attributes: their list holds none of those workflows'
		assertEquals(4002, code(api("PUT", "/api/v3/statement_attributes/4", new JSONObject("{\"statement_attribute\":{\"value\":\"x\"}}"))));
		// The list call itself succeeds but is filtered, so listing does not reveal those
		// workflows' attributes.
		assertEquals(0, api("GET", "/api/v3/statement_attributes", null).getJSONArray("statement_attributes").length());
		// their allowed values too, under the workflow or under a connector of it
		assertEquals(4002, code(api("GET", "/api/v3/workflows/1/allowed_values/statements", null)));
		assertEquals(4002, code(api("GET", "/api/v3/connectors/4/allowed_values/source_statement", null)));
		// and under a statement attribute, or a statement's reference to its workflow
		assertEquals(4002, code(api("GET", "/api/v3/statement_attributes/16/allowed_values/statement", null)));
		assertEquals(4002, code(api("GET", "/api/v3/workflows/1/statements/2/allowed_values/workflow", null)));
		// and a new part's form under the workflow
		assertEquals(4002, code(api("GET", "/api/v3/workflows/1/connectors/allowed_values/source_statement", null)));
		// Even an otherwise well-formed update carrying a name, a default flag and inactive false
		// is refused.
		assertEquals(4002, code(api("PUT", "/api/v3/workflows/1", workflow("{\"name\":\"x\",\"is_default\":true,\"inactive\":false}"))));
		// an update is checked on the stored module, whatever module the input names
		assertEquals(4002, code(api("PUT", "/api/v3/workflows/3", workflow("{\"module\":{\"id\":3},\"is_default\":true,\"inactive\":false}"))));
		// Stage statuses read under the workflow are guarded the same way.
		assertEquals(4002, code(api("GET", "/api/v3/workflows/1/stage_statuses", null)));
		assertEquals(4002, code(api("DELETE", "/api/v3/workflows/1", null)));
		// Walks every listed workflow to show that none belongs to the change module.
		for (Object wf : list()) {
			assertFalse("change".equals(((JSONObject) wf).getJSONObject("module").getString("name")));
		}
	}

	/** A refused module-less add (its module looked up for no id) leaves the check of later calls on its server thread in place. */
	@Test
	void moduleLessAddKeepsTheCheck() throws Exception {
		// Alternates a refused add with a guarded call many times, so a check that an add left
		// switched off would show up as a reply other than 4002 on some later call.
		for (int i = 0; i < 12; i++) {
			// A workflow without a module is refused with 4012, as a missing required value.
			assertEquals(4012, code(api("POST", "/api/v3/workflows", workflow("{\"name\":\"No module\"}"))));
			assertEquals(4002, code(api("GET", "/api/v3/workflows/1/statements", null)));
		}
	}

	/** A workflow part's reference to a statement offers only statements of the workflows the list shows, not those of the change workflow. */
	@Test
	void statementReferencesOfferListedWorkflowsOnly() throws Exception {
		// Builds a problem workflow, a statement in it and an attribute of that statement, so the
		// attribute's allowed values can be asked for.
		long workflowId = api("POST", "/api/v3/workflows", workflow("{\"name\":\"Triage\",\"module\":{\"id\":3}}")).getJSONObject("workflow").getLong("id");
		long statementId = api("POST", "/api/v3/workflows/" + workflowId + "/statements", new JSONObject("{\"statement\":{\"name\":\"Start\",\"key\":\"StartEndNode_1\",\"module\":{\"id\":1},\"type\":{\"id\":6}}}")).getJSONObject("statement").getLong("id");
		long attributeId = api("POST", "/api/v3/statement_attributes", new JSONObject("{\"statement_attribute\":{\"statement\":{\"id\":" + statementId + "},\"key\":\"is_start_node\",\"value\":\"true\"}}")).getJSONObject("statement_attribute").getLong("id");
		JSONObject offered = api("GET", "/api/v3/statement_attributes/" + attributeId + "/allowed_values/statement", null);
		assertEquals(2000, code(offered));
		// Checked on the raw JSON text, where ids appear as quoted strings: statement 2, of the
		// change workflow, must not be offered.
		assertFalse(offered.toString().contains("\"id\":\"2\""));
		assertEquals(2000, code(api("DELETE", "/api/v3/statement_attributes/" + attributeId, null)));
		// a new connector's form under the workflow offers that workflow's statements; one on its own the listed workflows
		JSONArray form = api("GET", "/api/v3/workflows/" + workflowId + "/connectors/allowed_values/source_statement", null).getJSONArray("source_statement");
		// The form offers exactly the one statement made above and nothing else.
		assertTrue(form.length() == 1 && form.getJSONObject(0).getLong("id") == statementId);
		// Without a workflow in the path, the connector form offers as many workflows as the list
		// endpoint shows.
		assertEquals(list().length(), api("GET", "/api/v3/connectors/allowed_values/workflow", null).getJSONArray("workflow").length());
	}

	/** A connector needs a workflow whose module a WorkflowUtil handles (the list renders its ports by it); a failed update keeps nothing. */
	@Test
	void connectorsNeedAKnownWorkflowOfAHandledModule() throws Exception {
		// The problem module has no WorkflowUtil, so connectors are refused with 4001 even on this
		// existing workflow.
		long id = api("POST", "/api/v3/workflows", workflow("{\"name\":\"Root causes\",\"module\":{\"id\":3}}")).getJSONObject("workflow").getLong("id");
		JSONObject connector = new JSONObject("{\"connector\":{\"workflow\":{\"id\":" + id + "},\"source\":{\"source_port\":\"output\"},\"target\":{\"target_port\":\"input\"}}}");
		assertEquals(4001, code(api("POST", "/api/v3/connectors", connector)));
		// The connectors array goes inside the workflow update, and its refusal fails the whole
		// update.
		assertEquals(4001, code(api("PUT", "/api/v3/workflows/" + id, workflow("{\"description\":\"x\",\"connectors\":[" + connector.getJSONObject("connector") + "]}"))));
		JSONObject stored = api("GET", "/api/v3/workflows/" + id, null).getJSONObject("workflow");
		// Neither the description nor any connector from the failed update was stored.
		assertTrue(stored.isNull("description") && stored.getJSONArray("connectors").isEmpty());
		// Workflow 77 does not exist and is refused with the same 4001.
		connector.getJSONObject("connector").put("workflow", new JSONObject().put("id", 77));
		assertEquals(4001, code(api("POST", "/api/v3/connectors", connector)));
		connector.getJSONObject("connector").remove("workflow");
		// With no workflow at all, the connector lacks a required value and gets 4012 instead.
		assertEquals(4012, code(api("POST", "/api/v3/connectors", connector)));
	}

	@Test
	void defaultAndValidationRules() throws Exception {
		// validated is asked for, but a problem workflow stays unvalidated, which is why the store
		// is updated directly below.
		long id = api("POST", "/api/v3/workflows", workflow("{\"name\":\"Known errors\",\"module\":{\"id\":3},\"validated\":true}"))
				.getJSONObject("workflow").getLong("id");
		// Without a name the add is refused with 4012.
		assertEquals(4012, code(api("POST", "/api/v3/workflows", workflow("{\"module\":{\"id\":3}}"))));
		// A workflow cannot be made default and inactive in one call.
		assertEquals(4001, code(api("PUT", "/api/v3/workflows/" + id, workflow("{\"is_default\":true,\"inactive\":true}"))));
		assertEquals(2000, code(api("PUT", "/api/v3/workflows/" + id, workflow("{\"is_default\":true,\"inactive\":false}"))));
		// the default workflow stays default when unset, so it cannot be made inactive in the same call either
		assertEquals(4001, code(api("PUT", "/api/v3/workflows/" + id, workflow("{\"is_default\":false,\"inactive\":true}"))));
		// the default workflow cannot be deleted (WorkflowEntityListener)
		assertEquals(4002, code(api("DELETE", "/api/v3/workflows/" + id, null)));

		// an invalidated workflow drops out of the list and its history keeps the reason; a problem workflow
		// is never validated (no module validation), so the test marks it validated in the store
		UpdateQueryImpl validate = new UpdateQueryImpl("Workflow");
		validate.setCriteria(new Criteria(Column.getColumn("Workflow", "WORKFLOWID"), id, 0));
		// Sets ISVALIDATED on just this workflow's row, outside the API.
		validate.setUpdateColumn("ISVALIDATED", true);
		DataAccess.update(validate);
		// the reason is optional: no input_data at all invalidates too
		assertEquals(2000, code(api("PUT", "/api/v3/workflows/" + id + "/invalidate", null)));
		// The first invalidate cleared the flag, so the row is marked validated again before the
		// call that carries a reason.
		DataAccess.update(validate);
		assertEquals(2000, code(api("PUT", "/api/v3/workflows/" + id + "/invalidate", new JSONObject().put("reason", "stage removed"))));
		// an operation on a workflow that does not exist finds none
		assertEquals(4007, code(api("PUT", "/api/v3/workflows/99/invalidate", null)));
		for (Object wf : list()) {
			// After invalidation this workflow is absent from the list.
			assertFalse(id == ((JSONObject) wf).getLong("id"));
		}
		JSONArray history = api("GET", "/api/v3/workflows/" + id + "/history", null).getJSONArray("history");
		// The newest history entry is last and holds the reason sent with the second invalidation.
		assertEquals("stage removed", history.getJSONObject(history.length() - 1).getString("description"));
	}
}
