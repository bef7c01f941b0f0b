/*
 * Builds change workflows as JSON through small helpers and sends them through the add and update
 * calls. It then reads them back with WorkflowUtil and checks the tables with DataAccess. The
 * server is started once for the class, so every test shares workflow 1 and the change statuses.
 * One test deletes change status 6, which changes workflow 1 for any test that runs after it. The
 * failure tests count stored statements and attributes, and read workflow 1 back, to show that a
 * failed write leaves nothing behind.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.servicedesk.server.ApiTestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A change workflow added whole (statements with their attributes, connectors with their ports) is stored,
 * read back by WorkflowUtil.getWorkflow and validated by ChangeWorkflowUtil; one with a broken path is kept
 * unvalidated. A workflow made inactive has its deactivation recorded and is taken off the templates. Adding
 * and updating a change workflow is behind the change module licence, so these begin behind it.
 */
class WorkflowUtilTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * The attributes JSON is the base. The statement's key is also used as its name, and every
	 * statement is placed at 0,0.
	 */
	private static JSONObject statement(String key, String type, String attributes) {
		return new JSONObject(attributes).put("key", key).put("name", key).put("type", new JSONObject().put("name", type))
				.put("position", new JSONObject().put("x", 0).put("y", 0));
	}

	/**
	 * A connector names its source and target statements by key, and names each port either by
	 * status name or by status id.
	 */
	private static JSONObject connector(String source, String sourcePort, String target, String targetPort) {
		return new JSONObject()
				.put("source", new JSONObject().put("source_statement", new JSONObject().put("key", source)).put("source_port", sourcePort))
				.put("target", new JSONObject().put("target_statement", new JSONObject().put("key", target)).put("target_port", targetPort));
	}

	/**
	 * Every add uses the same four statements: Start, a Submission stage with status 1, a Close
	 * stage with status 5, and End. Only the connectors differ. The connector count goes into the
	 * name, so the adds in one run (3, 2 and 0 connectors) get different names.
	 */
	private static JSONObject add(JSONArray connectors) throws Exception {
		JSONArray statements = new JSONArray()
				.put(statement("Start", "StartEndNode", "{\"is_start_node\":true}"))
				.put(statement("Stage_Submission", "Stage", "{\"stage_id\":1,\"statuses\":[{\"id\":\"1\"}]}"))
				.put(statement("Stage_Close", "Stage", "{\"stage_id\":7,\"statuses\":[{\"id\":\"5\"}]}"))
				.put(statement("End", "StartEndNode", "{\"is_start_node\":false}"));
		JSONObject input = new JSONObject().put("name", "Fast track " + connectors.length()).put("module", new JSONObject().put("name", "change"))
				.put("validated", true).put("statements", statements).put("connectors", connectors);
		return SDPAPIUtil.invokeAddAPI("workflow", "/workflows", input, null, true, false, true, false, null, false, false)
				.er.getResultJSON(EntityOperation.ADD).getJSONObject("workflow");
	}

	@Test
	void workflowIsStoredWholeAndValidated() throws Exception {
		// Ports are given by name ("output_Requested") on some connectors and by status id ("5")
		// on others.
		JSONArray connectors = new JSONArray().put(connector("Start", "output", "Stage_Submission", "input_Requested"))
				.put(connector("Stage_Submission", "output_Requested", "Stage_Close", "5"))
				.put(connector("Stage_Close", "5", "End", "input"));
		JSONObject added = add(connectors);
		assertTrue(added.getBoolean("validated"));
		WorkflowBean workflow = WorkflowUtil.getWorkflow(added.getLong("id"));
		assertEquals(4, WorkflowUtil.getStatements(workflow).size());
		// The stage ids come from the stage statements in order: Submission (1), then Close (7).
		assertEquals("[1, 7]", WorkflowUtil.getInstance("change").getStages(workflow).toString());
		// Statement 1 is Stage_Submission. Its single outgoing connector leads to Stage_Close.
		assertEquals("Stage_Close", WorkflowUtil.getTargetStatement(WorkflowUtil.getOutgoingConnectors(WorkflowUtil.getStatements(workflow).get(1)).get(0),
				WorkflowUtil.getStatements(workflow)).getKey());
		// ports are stored as status ids and shown by name
		assertEquals("input_Completed", workflow.getJSONArray("connectors").getJSONObject(1).getJSONObject("target").getString("target_port"));

		// the end is not reached from the start: kept, but not validated
		JSONObject broken = add(new JSONArray().put(connector("Start", "output", "Stage_Submission", "1")).put(connector("Stage_Close", "5", "End", "input")));
		assertFalse(broken.getBoolean("validated"));
		// Both connectors are stored even though no path joins them.
		assertEquals(2, broken.getJSONArray("connectors").length());
	}

	@Test
	void deactivatedWorkflowWritesItsHistoryAndLeavesTheTemplates() throws Exception {
		// A workflow with no connectors is enough here, because only its deactivation is checked.
		long id = add(new JSONArray()).getLong("id");
		// Change template 1 is pointed at the new workflow directly in the table, so the
		// deactivation has a template reference to clear.
		UpdateQueryImpl template = new UpdateQueryImpl("ChangeTemplate");
		template.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), 1L, 0));
		template.setUpdateColumn("WFID", id);
		DataAccess.update(template);
		SDPAPIUtil.invokeUpdateAPI("workflow", id, "/workflows/" + id, new JSONObject("{\"inactive\":true,\"is_default\":false}"), null, true, false, true, false, null, false, false);
		// After the deactivation, template 1 no longer has a workflow id.
		assertEquals(null, DataAccess.get("ChangeTemplate", new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), 1L, 0)).getFirstValue("ChangeTemplate", "WFID"));
		DataObject history = DataAccess.get("WorkflowHistory", new Criteria(Column.getColumn("WorkflowHistory", "WORKFLOWID"), id, 0)
				.and(new Criteria(Column.getColumn("WorkflowHistory", "OPERATION"), "edit", 0)));
		// the edit's own history row and the deactivation's (WorkflowEntityListener)
		assertEquals(2, history.size("WorkflowHistory"));
	}

	/** An update whose statements cannot be written answers the failure and leaves the workflow as it was. */
	@Test
	void failedUpdateIsNotKept() throws Exception {
		// Copies workflow 1's statements through a string, so that editing the copy does not alter
		// the bean that was read.
		JSONArray statements = new JSONArray(WorkflowUtil.getWorkflow(1L).getJSONArray("statements").toString());
		// A statement type named "Unknown" makes the statement write fail.
		statements.getJSONObject(0).put("type", new JSONObject().put("name", "Unknown"));
		// The update also changes the stage config and the description. Reading back ALL_STAGES, a
		// null description and seven statements shows that none of the update was kept.
		JSONObject input = new JSONObject().put("allowed_stages_config", "ONLY_WF_STAGES").put("statements", statements).put("is_default", true).put("inactive", false).put("description", "Half done");
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(SDPAPIUtil.invokeUpdateAPI("workflow", 1L, "/workflows/1", input, null, true, false, true, false, null, false, false)));
		WorkflowBean stored = WorkflowUtil.getWorkflow(1L);
		assertEquals("ALL_STAGES", stored.getString("allowed_stages_config"));
		assertTrue(stored.isNull("description"));
		assertEquals(7, stored.getJSONArray("statements").length());
	}

	/** An add whose statements cannot all be written answers the failure and keeps neither the workflow nor the statements written for it. */
	@Test
	void failedAddIsNotKept() throws Exception {
		// Counts the stored statements and attributes before the add, so the checks after it can
		// show that nothing was added.
		int statements = DataAccess.get("Statement", null).size("Statement");
		int attributes = DataAccess.get("Statement_Attribute", null).size("Statement_Attribute");
		// The second statement has an unknown type, so writing it fails after Start may already
		// have been written.
		JSONArray given = new JSONArray().put(statement("Start", "StartEndNode", "{\"is_start_node\":true}")).put(statement("Stage_Submission", "Unknown", "{\"stage_id\":1}"));
		JSONObject input = new JSONObject().put("name", "Half made").put("module", new JSONObject().put("name", "change")).put("statements", given).put("connectors", new JSONArray());
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(SDPAPIUtil.invokeAddAPI("workflow", "/workflows", input, null, true, false, true, false, null, false, false)));
		assertFalse(DataAccess.get("Workflow", new Criteria(Column.getColumn("Workflow", "WORKFLOWNAME"), "Half made", 0)).containsTable("Workflow"));
		assertEquals(statements, DataAccess.get("Statement", null).size("Statement"));
		assertEquals(attributes, DataAccess.get("Statement_Attribute", null).size("Statement_Attribute"));
	}

	/** A change status deleted leaves workflow 1's Close stage and the connector on its port; the Approval step's ports read by name. */
	@Test
	void deletedStatusLeavesTheWorkflow() throws Exception {
		// Deleting change status 6 must succeed before workflow 1 is read back.
		assertEquals(2000, ApiTestSupport.api("DELETE", "/api/v3/change_statuses/6", null).getJSONObject("response_status").getInt("status_code"));
		WorkflowBean workflow = WorkflowUtil.getWorkflow(1L);
		// Stage_Close keeps one status after the delete.
		assertEquals(1, WorkflowUtil.getStatements(workflow).stream().filter(s -> "Stage_Close".equals(s.getKey())).findFirst().get().getJSONArray("statuses").length());
		// the connectors from and to Canceled (found by their ports) are gone: 7 of 9
		assertEquals(7, workflow.getJSONArray("connectors").length());
		// The Approval step's output port is still read by its name, Denied.
		assertTrue(workflow.getJSONArray("connectors").toString().contains("output_Denied"));
	}
}
