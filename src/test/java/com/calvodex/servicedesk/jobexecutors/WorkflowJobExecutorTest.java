package com.calvodex.servicedesk.jobexecutors;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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

	private static Object releaseValue(String column) throws Exception {
		return DataAccess.get("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), 1L, 0)).getFirstValue("ReleaseDetails", column);
	}

	@Test
	void removedStageResetsReleasesOfTheWorkflow() throws Exception {
		UpdateQueryImpl uq = new UpdateQueryImpl("ReleaseDetails");
		uq.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), 1L, 0));
		uq.setUpdateColumn("WFID", 3L);
		DataAccess.update(uq);
		Map<String, ArrayList> removed = new HashMap<>();
		removed.put("id", new ArrayList<>(Arrays.asList(2L)));
		removed.put("name", new ArrayList<>(Arrays.asList("Planning")));
		try (JobLog log = new JobLog()) {
			WorkflowUtil.getInstance("release").scheduleJobOnRemovedStagesOperations(3L, removed);
			assertEquals("done", log.awaitEnd("WORKFLOW_JOB"));
		}
		assertEquals(1L, ((Number) releaseValue("STAGEID")).longValue());
	}

	/**
	 * Change variant: ChangeWorkflowUtil finds the open changes of workflow 1 through the change list
	 * (search on the change's workflow, filter open_changes), writes their history and moves a change in a
	 * removed stage back to the default stage and status. Switching the change workflow to ONLY_WF_STAGES
	 * (which would queue the job) is refused by the change module licence.
	 */
	@Test
	void removedStageResetsOpenChangesOfTheChangeWorkflow() throws Exception {
		JSONObject refused = api("PUT", "/api/v3/workflows/1", new JSONObject("{\"workflow\":{\"allowed_stages_config\":\"ONLY_WF_STAGES\"}}"));
		assertEquals(4002, refused.getJSONObject("response_status").getInt("status_code"));
		JSONObject added = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"WF\",\"template\":{\"id\":1},\"workflow\":{\"id\":1}}}"));
		String path = "/api/v3/changes/" + added.getJSONObject("change").getLong("id");
		api("PUT", path, new JSONObject("{\"change\":{\"stage\":{\"id\":2},\"status\":{\"id\":2}}}"));
		Map<String, ArrayList> removed = new HashMap<>();
		removed.put("id", new ArrayList<>(Arrays.asList(2L)));
		removed.put("name", new ArrayList<>(Arrays.asList("Planning")));
		removed.put("internal_name", new ArrayList<>(Arrays.asList("Planning")));
		try (JobLog log = new JobLog()) {
			WorkflowUtil.getInstance("change").scheduleJobOnRemovedStagesOperations(1L, removed);
			assertEquals("done", log.awaitEnd("WORKFLOW_JOB"));
		}
		JSONObject change = api("GET", path, null).getJSONObject("change");
		assertEquals("Submission", change.getJSONObject("stage").getString("internal_name"));
		assertEquals("Requested", change.getJSONObject("status").getString("internal_name"));
		assertEquals("1", change.getJSONObject("workflow").getString("id"));
	}

	@Test
	void jobWithoutItsDataFails() throws Exception {
		try (JobLog log = new JobLog()) {
			JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("entity", "release")), new JobInputObjectStore(), JobExecutorEnum.WORKFLOW_JOB);
			assertEquals("failed", log.awaitEnd("WORKFLOW_JOB"));
		}
	}
}
