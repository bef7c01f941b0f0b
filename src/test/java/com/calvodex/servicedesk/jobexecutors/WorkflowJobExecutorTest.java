/*
 * Runs the workflow job three ways, each ending in JobLog.awaitEnd("WORKFLOW_JOB"). The first is
 * an in-process update of release workflow 3 without its Planning statement. The second is an
 * in-process switch of change workflow 1 to ONLY_WF_STAGES. The third is a direct
 * scheduleJobOnRemovedStagesOperations call for three change stages. Where HTTP is refused with
 * status code 4002, the test goes through SDPAPIUtil or WorkflowUtil instead. The tests change
 * shared seed data; the change test puts workflow 1 back in finally. A last test shows that a job
 * carrying only an entity fails.
 */
package com.calvodex.servicedesk.jobexecutors;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.changes.util.ChangeAssociationUtil;
import com.calvodex.servicedesk.server.ApiTestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The workflow job: removing stages from a workflow in use queues WORKFLOW_JOB, and the scheduler runs
 * WorkflowJobExecutor, which calls performOperationWhenStageRemoved. The update of a release workflow
 * that queues it is behind the module licence, so the test begins behind the check, at
 * scheduleJobOnRemovedStagesOperations. Data: release workflow 3; release 1 is in stage 2 (Planning).
 */
class WorkflowJobExecutorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Reads one column of the ReleaseDetails row whose RELEASEID is 1, straight from the database.
	 */
	private static Object releaseValue(String column) throws Exception {
		return DataAccess.get("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), 1L, 0)).getFirstValue("ReleaseDetails", column);
	}

	/**
	 * Release workflow 3 (its own stages only) updated without its Planning statement: the statement and its
	 * connectors go, and the release in Planning is moved to the default stage by the job.
	 */
	@Test
	void removedStageResetsReleasesOfTheWorkflow() throws Exception {
		// Release 1 is moved onto workflow 3 first, so the workflow is in use by a release when
		// its statement is removed.
		UpdateQueryImpl uq = new UpdateQueryImpl("ReleaseDetails");
		uq.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), 1L, 0));
		uq.setUpdateColumn("WFID", 3L);
		DataAccess.update(uq);
		// Rebuilt from its string form, so editing the arrays below leaves the bean returned by
		// getWorkflow untouched.
		JSONObject workflow = new JSONObject(WorkflowUtil.getWorkflow(3L).toString());
		JSONArray statements = new JSONArray();
		JSONArray connectors = new JSONArray();
		JSONObject bridge = new JSONObject();
		// Every statement except the one keyed Stage_Planning is kept.
		for (Object s : workflow.getJSONArray("statements")) {
			if (!"Stage_Planning".equals(((JSONObject) s).getString("key"))) {
				statements.put(s);
			}
		}
		for (Object c : workflow.getJSONArray("connectors")) {
			JSONObject source = ((JSONObject) c).getJSONObject("source");
			JSONObject target = ((JSONObject) c).getJSONObject("target");
			// Connectors touching statement id "13" are dropped. The source of the one pointing
			// into it and the target of the one leaving it are joined into a single bridge
			// connector, so the flow stays connected. With several such connectors, the last one
			// seen wins.
			if ("13".equals(target.getJSONObject("target_statement").getString("id"))) {
				bridge.put("source", source);
			} else if ("13".equals(source.getJSONObject("source_statement").getString("id"))) {
				bridge.put("target", target);
			} else {
				connectors.put(c);
			}
		}
		// The bridge is appended to the kept connectors, and is_default and inactive are sent
		// alongside them.
		JSONObject input = new JSONObject().put("statements", statements).put("connectors", connectors.put(bridge)).put("is_default", true).put("inactive", false);
		try (JobLog log = new JobLog()) {
			// In-process update call with the same flag set as every other invokeUpdateAPI call in
			// this class. On failure, the result JSON becomes the assertion message.
			APIRequest update = SDPAPIUtil.invokeUpdateAPI("workflow", 3L, "/workflows/3", input, null, true, false, true, false, null, false, false);
			assertTrue(SDPAPIUtil.isAPICallSuccessfull(update), update.er.getResultJSON(null).toString());
			assertEquals("done", log.awaitEnd("WORKFLOW_JOB"));
		}
		// Read straight from the table after the job reported done: release 1 is now in stage 1.
		assertEquals(1L, ((Number) releaseValue("STAGEID")).longValue());
		WorkflowBean updated = WorkflowUtil.getWorkflow(3L);
		assertTrue(updated.getBoolean("validated"));
		// With Planning gone, the workflow's stages are 1 and 9, and four connectors remain, the
		// bridge included.
		assertEquals("[1, 9]", WorkflowUtil.getInstance("release").getStages(updated).toString());
		assertEquals(4, updated.getJSONArray("connectors").length());
	}

	/**
	 * Change variant: ChangeWorkflowUtil finds the open changes of workflow 1 through the change list
	 * (search on the change's workflow, filter open_changes), writes their history and moves a change in a
	 * removed stage back to the default stage and status. Switching the change workflow to ONLY_WF_STAGES
	 * (which queues the job) is refused by the change module licence, so the update begins behind the check.
	 */
	@Test
	void removedStageResetsOpenChangesOfTheChangeWorkflow() throws Exception {
		// Over HTTP the switch is refused with 4002, so nothing is queued and workflow 1 keeps all
		// stages for the steps below.
		JSONObject refused = api("PUT", "/api/v3/workflows/1", new JSONObject("{\"workflow\":{\"allowed_stages_config\":\"ONLY_WF_STAGES\"}}"));
		assertEquals(4002, refused.getJSONObject("response_status").getInt("status_code"));
		JSONObject added = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"WF\",\"template\":{\"id\":1},\"workflow\":{\"id\":1}}}"));
		String path = "/api/v3/changes/" + added.getJSONObject("change").getLong("id");
		// Implementation (stage 4) is not a stage of workflow 1: switching it to its own stages queues the job
		api("PUT", path, new JSONObject("{\"change\":{\"stage\":{\"id\":4},\"status\":{\"id\":7}}}"));
		try (JobLog log = new JobLog()) {
			APIRequest update = SDPAPIUtil.invokeUpdateAPI("workflow", 1L, "/workflows/1", new JSONObject("{\"allowed_stages_config\":\"ONLY_WF_STAGES\",\"is_default\":true,\"inactive\":false}"),
					null, true, false, true, false, null, false, false);
			assertTrue(SDPAPIUtil.isAPICallSuccessfull(update), update.er.getResultJSON(null).toString());
			assertEquals("done", log.awaitEnd("WORKFLOW_JOB"));
		} finally {
			// Runs whether or not the job finished, returning workflow 1 to ALL_STAGES so that
			// later tests can still use any stage.
			SDPAPIUtil.invokeUpdateAPI("workflow", 1L, "/workflows/1", new JSONObject("{\"allowed_stages_config\":\"ALL_STAGES\",\"is_default\":true,\"inactive\":false}"),
					null, true, false, true, false, null, false, false);
		}
		JSONObject change = api("GET", path, null).getJSONObject("change");
		// After the job, the change is in Submission with status Requested and is still on
		// workflow 1.
		assertEquals("Submission", change.getJSONObject("stage").getString("internal_name"));
		assertEquals("Requested", change.getJSONObject("status").getString("internal_name"));
		assertEquals("1", change.getJSONObject("workflow").getString("id"));
	}

	/**
	 * Removing the Planning, Implementation and Release stages drops the change's requests, the projects the
	 * change started and its releases (ChangeAssociationUtil), found under /changes/{id}/initiated_by_requests,
	 * /changes/{id}/projects and /changes/{id}/releases. Linking a
	 * release is refused over HTTP by the change module licence, so the link is made behind the check. The admin
	 * (user 1) works here, and the job runs as the user who queued it.
	 */
	@Test
	void removedReleaseAndImplementationStagesDropTheChangesLinks() throws Exception {
		// The thread works as user 1, so the job it queues runs as that user.
		// MDHThreadLocal.removeHelpdesk runs in finally whether or not dropLinks throws.
		MDHThreadLocal.setUserId(1L);
		try {
			dropLinks();
		} finally {
			MDHThreadLocal.removeHelpdesk();
		}
	}

	private static void dropLinks() throws Exception {
		// Creates the change already linked to request 9001 in one call; the new id is read from
		// inside request_initiated_change.
		long id = api("POST", "/api/v3/changes/_addandassociate", new JSONObject("{\"change\":{\"title\":\"Links\",\"template\":{\"id\":1},\"workflow\":{\"id\":1}},\"associate_to\":{\"entity\":\"request\",\"id\":9001}}"))
				.getJSONObject("request_initiated_change").getJSONObject("change").getLong("id");
		String path = "/api/v3/changes/" + id;
		long started = api("POST", "/api/v3/projects", new JSONObject("{\"project\":{\"title\":\"Started by the change\"}}")).getJSONObject("project").getLong("id");
		long parent = api("POST", "/api/v3/projects", new JSONObject("{\"project\":{\"title\":\"Started the change\"}}")).getJSONObject("project").getLong("id");
		// Two projects are linked with opposite directions: the first with initiated_by change,
		// the second with initiated_by project. Only the second is expected to survive the job.
		api("POST", path + "/projects", new JSONObject().put("change_project_association", new JSONObject().put("project", new JSONObject().put("id", started)).put("initiated_by", "change")));
		api("POST", path + "/projects", new JSONObject().put("change_project_association", new JSONObject().put("project", new JSONObject().put("id", parent)).put("initiated_by", "project")));
		// Linking a release over HTTP gives 4002, so the same link is then added in-process
		// through invokeAddAPI.
		assertEquals(4002, api("POST", path + "/releases", new JSONObject("{\"release_change_association\":{\"release\":{\"id\":1}}}")).getJSONObject("response_status").getInt("status_code"));
		APIRequest link = SDPAPIUtil.invokeAddAPI("release_change_association", path + "/releases", new JSONObject("{\"release\":{\"id\":1}}"), null, true, false, true, false, null, false, false);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(link), link.result.getResultJSON(null).toString());
		// One associated release before the job; the check after the job expects none.
		assertEquals(1, ChangeAssociationUtil.getInstance().getAssociatedRelease(id, true).length());
		Map<String, ArrayList> removed = new HashMap<>();
		// The removed stages are given as parallel lists, where position i of id, name and
		// internal_name describes one stage. For example, position 1 is 4, Implementation,
		// Implementation.
		removed.put("id", new ArrayList<>(Arrays.asList(2L, 4L, 5L)));
		removed.put("name", new ArrayList<>(Arrays.asList("Planning", "Implementation", "Release")));
		removed.put("internal_name", new ArrayList<>(Arrays.asList("Planning", "Implementation", "Release")));
		try (JobLog log = new JobLog()) {
			// Queues the job directly for change workflow 1 and waits for the scheduler to report
			// it done.
			WorkflowUtil.getInstance("change").scheduleJobOnRemovedStagesOperations(1L, removed);
			assertEquals("done", log.awaitEnd("WORKFLOW_JOB"));
		}
		assertEquals(0, ChangeAssociationUtil.getInstance().getAssociatedRelease(id, true).length());
		assertEquals(0, api("GET", path + "/initiated_by_requests", null).getJSONArray("initiated_by_requests").length());
		JSONArray projects = api("GET", path + "/projects", null).getJSONArray("projects");
		// Only the project linked with initiated_by project is left.
		assertEquals(1, projects.length());
		assertEquals(parent, projects.getJSONObject(0).getJSONObject("project").getLong("id"));
	}

	@Test
	void jobWithoutItsDataFails() throws Exception {
		try (JobLog log = new JobLog()) {
			// The input names only the entity release and nothing else, and the scheduler is
			// expected to log this job as failed.
			JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("entity", "release")), new JobInputObjectStore(), JobExecutorEnum.WORKFLOW_JOB);
			assertEquals("failed", log.awaitEnd("WORKFLOW_JOB"));
		}
	}
}
