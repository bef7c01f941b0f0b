/*
 * Checks training run through the task engine, and reopen prediction with the trained model. The
 * first test puts a scheduler on job 1, polls until an active reopen model appears, then checks
 * the predictions, the newest training detail, the enabled-once property and the two follow-up
 * schedules. The second calls the startup training methods and saves a job with an hour-only
 * scheduler, expecting no new AI_Task_Input rows and no approval model. The third adds a module,
 * runs its initial training, and checks the default job and its task input row.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static com.calvodex.servicedesk.sdpai.utils.AITestSupport.servlet;
import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Zia training scheduled on the task engine (AIConfigUtil, TrainingScheduler, AITrainingUtil) and reopen prediction with the trained model. */
class AITrainingUtilTest {

	@BeforeAll
	static void start() throws Exception {
		// The store is loaded once, so rows and schedules made by one test remain visible to the
		// others.
		AITestSupport.startFresh();
	}

	/**
	 * Returns only the predicted label from the reopen query.
	 */
	private static String reopen(String text) throws Exception {
		return servlet("GET", "command", "getQueryResult", "action", "reopenprediction", "testdata", text).getString("action");
	}

	@Test
	void scheduledTrainingJobTrainsTheReopenModel() throws Exception {
		// Before any training, reopen prediction answers Unknown.
		assertEquals("Unknown", reopen("It is still not working"));
		// a training job saved with a scheduler is put on it
		api("PUT", "/api/v3/zia_training_jobs/1", new JSONObject("{\"zia_training_job\":{\"scheduler\":{\"type\":\"Once\"}}}"));
		// Training runs on the task engine after the PUT returns, so this polls up to 100 × 100 ms
		// for an active model; assertNotNull fails if none appears in time.
		ZIAModel model = null;
		for (int i = 0; i < 100 && model == null; i++) {
			Thread.sleep(100);
			model = ZIAModelDAO.getInstance().getActiveModel("request", "reopenprediction");
		}
		assertNotNull(model);
		assertEquals("Reopen", reopen("It is still not working after the fix"));
		assertEquals("Not Reopen", reopen("Thanks, it works now"));
		JSONArray details = api("GET", "/api/v3/zia_training_details", null).getJSONArray("zia_training_details");
		// The last entry in the list is taken as the one written by this training.
		JSONObject detail = details.getJSONObject(details.length() - 1);
		assertEquals("reopenprediction", detail.getString("action"));
		// The training used 10 records.
		assertEquals(10, detail.getLong("record_count"));
		assertEquals("COMPLETED", detail.getString("status"));
		assertEquals("true", AIUtil.getAIProperty("reopen_prediction_enabled_once"));
		// a completed first training puts the model on the accuracy and update schedules
		assertTrue(TaskEngine.getInstance().isScheduled("AIUpdateSchedule"));
		assertTrue(TaskEngine.getInstance().isScheduled("AIAccuracySchedule"));
	}

	@Test
	void startupTrainingIsRefusedForTheUnlicensedPortalAndABadScheduleIsDropped() throws Exception {
		// Counting before the calls makes the check relative to any rows that other tests in the
		// class have already added.
		int before = DataAccessUtil.rows(DataAccessUtil.getInstance().get("AI_Task_Input", null), "AI_Task_Input").size();
		AIConfigUtil.addDefaultAITraining();
		AIConfigUtil.addApprovalPredictionTraining();
		// This scheduler gives only an hour and no type, unlike job 1's Once scheduler.
		api("PUT", "/api/v3/zia_training_jobs/2", new JSONObject("{\"zia_training_job\":{\"scheduler\":{\"hour\":3}}}"));
		// An unchanged count shows that none of the three calls queued a task input.
		assertEquals(before, DataAccessUtil.rows(DataAccessUtil.getInstance().get("AI_Task_Input", null), "AI_Task_Input").size());
		assertNull(ZIAModelDAO.getInstance().getActiveModel("general", "approvalprediction"));
	}

	@Test
	void initialTrainingAddsTheModulesDefaultJobOnItsSchedule() throws Exception {
		// begins behind the licence check of enabling a prediction (updatePrediction refuses)
		long module = api("POST", "/api/v3/zia_modules", new JSONObject("{\"zia_module\":{\"name\":\"request\",\"action\":\"categoryprediction\"}}"))
				.getJSONObject("zia_module").getLong("id");
		// The new module's id drives both the initial training and the lookup of its job.
		AIConfigUtil.addInitialTraining(module);
		// getTrainingJobID finds the job that addInitialTraining created for this module.
		Long jobId = AIUtil.getTrainingJobID(module);
		JSONObject job = api("GET", "/api/v3/zia_training_jobs/" + jobId, null).getJSONObject("zia_training_job");
		assertEquals("default training", job.getString("name"));
		// The default job trains on 500 rows.
		assertEquals(500, job.getLong("rows"));
		// A task input row keyed by the job id shows that the job was queued.
		assertNotNull(DataAccessUtil.getInstance().getFirstRow("AI_Task_Input", DataAccessUtil.eq("AI_Task_Input", "JOBID", jobId)));
	}
}
