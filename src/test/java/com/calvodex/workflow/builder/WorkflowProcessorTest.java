/*
 * Tests the workflow builder's stage lookup, both directly and through the API, and runs a change
 * through workflow 1 from creation to Close. Creating the change moves it to Planning and opens a
 * CAB approval level. The approver's mail is written to a file outbox under a temporary
 * server.home. A reply, fetched by MailFetchTask from a temporary folder, approves the level, and
 * the workflow then moves on. server.home is set once for the whole class, so every test here
 * shares the same outbox directory.
 */
package com.calvodex.workflow.builder;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.server.ApiTestSupport;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.servicedesk.mail.core.MailFetchTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The workflow builder's read of a stored definition (WorkflowProcessor.getStagesWithApprovals),
 * reached through WFHandler's stages_with_approvals operation. Data: change workflow 1 runs
 * Start -> Submission -> Planning -> CAB approval -> Approval -> Close -> End; it sits behind the
 * change module licence, so its read begins behind the check.
 */
class WorkflowProcessorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
		System.setProperty("server.home", Files.createTempDirectory("wf").toString());
	}

	/**
	 * The property is JVM-wide, so it is cleared to keep later test classes from writing into this
	 * temporary directory.
	 */
	@AfterAll
	static void stop() {
		System.clearProperty("server.home");
	}

	@Test
	void approvalIsTracedBackToItsStage() throws Exception {
		// The approval in workflow 1 is traced back to exactly one stage, whose id is 2.
		assertEquals("[2]", WorkflowProcessor.getInstance().getStagesWithApprovals(1L).toString());
	}

	/** An approval that no connector leads to names no stage (and the walk back from it ends). */
	@Test
	void approvalWithoutAStageBeforeItNamesNone() throws Exception {
		// Adds a lone Statement row to workflow 99, with no connector leading to it, using the
		// type id these tests use for an approval.
		DataObject dobj = DataAccess.constructDataObject();
		Row approval = new Row("Statement");
		approval.set("NAME", "Review");
		approval.set("WORKFLOWID", 99L);
		approval.set("STATEMENTTYPEID", 2L);
		dobj.addRow(approval);
		DataAccess.add(dobj);
		// Runs in a separate thread and fails after 10 seconds, so a backward walk that never ends
		// fails the test instead of hanging it. The expected result is an empty list.
		assertEquals("[]", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> WorkflowProcessor.getInstance().getStagesWithApprovals(99L)).toString());
	}

	@Test
	void changeRunsItsWorkflowUpToTheApproval() throws Exception {
		// The change is created from template 1 on workflow 1, with user 1 as change manager. The
		// returned change already shows the stage reached by the workflow run.
		JSONObject change = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"Runs\",\"template\":{\"id\":1},\"workflow\":{\"id\":1},\"change_manager\":{\"id\":1}}}"))
				.getJSONObject("change");
		// Submission's status Requested leads to Planning, and Planning's In Progress to the CAB approval
		assertEquals("Planning", change.getJSONObject("stage").getString("internal_name"));
		// Exactly one approval level is expected: the one raised by the CAB approval step.
		JSONArray levels = api("GET", "/api/v3/changes/" + change.getLong("id") + "/approval_levels", null).getJSONArray("approval_levels");
		assertEquals(1, levels.length());
		assertEquals("Approval from workflow: CAB approval", levels.getJSONObject(0).getString("name"));
		// the step's approver (notify_to: the change manager) is an approval record of the level
		assertEquals("Admin", levels.getJSONObject(0).getJSONArray("approvals").getJSONObject(0).getJSONObject("approver").getString("name"));
		// and gets the step's mail, its subject filled with the change's values
		File[] mails = new File(System.getProperty("server.home"), "mail/outbox").listFiles();
		// One file at this point: the approval request to the change manager.
		assertEquals(1, mails.length);
		String mail = Files.readString(mails[0].toPath());
		assertTrue(mail.contains("To: admin@example.com") && mail.contains("Subject: Approve change " + change.getLong("id")), mail);
		// the approver's reply to it approves, and the acknowledgement goes to the outbox too (no SMTP server set)
		String messageId = mail.replaceAll("(?s).*Message-ID: (<[^>]+>).*", "$1");
		Path box = Files.createTempDirectory("wfbox");
		// The In-Reply-To header carries the sent mail's Message-ID, which is what ties this reply
		// to the approval. Headers end in CRLF, and a blank line separates them from the body
		// "Approved".
		Files.writeString(box.resolve("reply.eml"), "From: admin@example.com\r\nTo: help@example.com\r\nSubject: Re: Approve\r\nMessage-ID: <r1@example.com>\r\n"
				+ "In-Reply-To: " + messageId + "\r\nContent-Type: text/plain\r\n\r\nApproved\r\n");
		// Schedules one MailFetchTask run with no delay, reading the reply folder. It runs
		// asynchronously, so the test has to wait for its effects.
		TaskEngine.getInstance().scheduleOnce(MailFetchTask.class.getName(), new TaskContext("ReplyFetch", null, null, null, Collections.singletonMap("folder", box.toString())), 0, TimeUnit.SECONDS);
		String approval = "/api/v3/changes/" + change.getLong("id") + "/approval_levels/" + levels.getJSONObject(0).getLong("id") + "/approvals";
		// the acknowledgement goes out once the reply's update (and the workflow run it starts) is done
		for (int i = 0; i < 50 && new File(System.getProperty("server.home"), "mail/outbox").listFiles().length < 2; i++) {
			Thread.sleep(100);
		}
		// The approval record's status is read only after the wait, because the reply is handled
		// on the task engine's thread.
		assertEquals(2, api("GET", approval, null).getJSONArray("approvals").getJSONObject(0).getInt("status"));
		assertEquals(2, new File(System.getProperty("server.home"), "mail/outbox").listFiles().length);
		// the level approved by its rule, the approval action itself leaves the step by its approved port (no other
		// update of the change): Approval (Approved), then Close
		JSONObject moved = api("GET", "/api/v3/changes/" + change.getLong("id"), null).getJSONObject("change");
		assertEquals("Close", moved.getJSONObject("stage").getString("internal_name"));
		assertEquals("Completed", moved.getJSONObject("status").getString("name"));
	}

	@Test
	void workflowWithoutApprovalsAndLicensedWorkflow() throws Exception {
		// A new workflow with no stages returns an empty stages array.
		long id = api("POST", "/api/v3/workflows", new JSONObject("{\"workflow\":{\"name\":\"Empty\",\"module\":{\"id\":3}}}"))
				.getJSONObject("workflow").getLong("id");
		JSONObject answer = api("GET", "/api/v3/workflows/" + id + "/stages_with_approvals", null);
		assertEquals(0, answer.getJSONObject("stages_with_approvals").getJSONArray("stages").length());
		// workflow 1 is a change workflow: the module licence refuses
		assertEquals(4002, api("GET", "/api/v3/workflows/1/stages_with_approvals", null).getJSONObject("response_status").getInt("status_code"));
	}
}
