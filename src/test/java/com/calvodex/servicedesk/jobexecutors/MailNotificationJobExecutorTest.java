/*
 * Queues MAIL_NOTIFICATION_JOB inputs and checks their effect through files under a temporary
 * server.home, where sent mail appears in mail/outbox. start sets that property after startFresh
 * and stop clears it. The outbox is shared by all tests, so counts are compared with an earlier
 * count, and the request test deletes the mails it matches. The last test also follows a reply
 * through MailFetchTask into the Notify_Request table.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.mail.core.MailFetchTask;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Notification mail jobs queued through the job scheduler and run by MailNotificationJobExecutor. */
class MailNotificationJobExecutorTest {
	/**
	 * Temporary directory used as server.home; the tests read its mail/outbox subfolder.
	 */
	private static Path home;

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
		home = Files.createTempDirectory("mailjob-home");
		System.setProperty("server.home", home.toString());
	}

	@AfterAll
	static void stop() {
		System.clearProperty("server.home");
	}

	private static void queue(JSONObject input) {
		JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.MAIL_NOTIFICATION_JOB);
	}

	/**
	 * Polls up to 30 times, 100 ms apart, until the outbox holds at least atLeast files, then
	 * returns the count last seen. That count can be lower on timeout, and a missing folder counts
	 * as 0.
	 */
	private static int outboxCount(int atLeast) throws Exception {
		File[] mails = null;
		for (int i = 0; i < 30; i++) {
			mails = new File(home.toFile(), "mail/outbox").listFiles();
			if (mails != null && mails.length >= atLeast) {
				break;
			}
			Thread.sleep(100);
		}
		return mails == null ? 0 : mails.length;
	}

	@Test
	void announcementJobMailsEachAddress() throws Exception {
		// Two addresses in email_ids are expected to give two outbox files.
		queue(new JSONObject().put("ENTITY_NAME", "ANNOUNCEMENT").put("ANNOUNCEMENT_OBJ", new JSONObject().put("title", "Office closed")
				.put("content", "Closed on Friday").put("email_ids", new JSONArray().put("a@example.com").put("b@example.com"))));
		assertEquals(2, outboxCount(2));
		File[] mails = new File(home.toFile(), "mail/outbox").listFiles();
		// Only the first file is read, and listFiles order is not fixed, so either mail must carry
		// the subject.
		assertTrue(Files.readString(mails[0].toPath()).contains("Subject: Office closed"));
	}

	@Test
	void jobsWithoutAnnouncementOrKnownEntitySendNothing() throws Exception {
		// outboxCount(0) returns at once, giving the current count without waiting.
		int before = outboxCount(0);
		queue(new JSONObject().put("ENTITY_NAME", "ANNOUNCEMENT"));
		queue(new JSONObject().put("ENTITY_NAME", "UNKNOWN").put("NOTIFY_FROM", "NOWHERE"));
		// Three inputs that should each mail nothing: an announcement without ANNOUNCEMENT_OBJ, an
		// unknown entity, and a dispatcher job naming an unknown module.
		queue(new JSONObject().put("EXECUTE_USING_ACTION_DISPATCHER", true).put("EXECUTOR_MODULE", "no_module"));
		Thread.sleep(800);
		// Asking for before + 1 files makes outboxCount poll the full 3 s, so a late extra mail
		// would still be counted.
		assertEquals(before, outboxCount(before + 1));
	}

	@Test
	void requestAcknowledgementIsSentByTheJob() throws Exception {
		long id;
		try (JobLog log = new JobLog()) {
			// Creating the request is what queues the notification job. JobLog is open first so
			// that its "Queued job" record is caught.
			id = ApiTestSupport.api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Laptop broken\",\"requester\":{\"id\":1}}}"))
					.getJSONObject("request").getLong("id");
			assertEquals("done", log.awaitEnd("MAIL_NOTIFICATION_JOB"));
		}
		// a status change mails the requester the same way (tagged, recorded)
		ApiTestSupport.api("PUT", "/api/v3/requests/" + id, new JSONObject("{\"request\":{\"status\":{\"id\":2}}}"));
		// Stays null unless the status mail is found and deleted.
		String messageId = null;
		boolean acknowledged = false;
		for (File mail : new File(home.toFile(), "mail/outbox").listFiles()) {
			// The |= keeps the flag once it is set, and mail.delete() runs only for a matching
			// subject because && short-circuits.
			String text = Files.readString(mail.toPath());
			// the mails are taken out, so the other tests count only theirs
			acknowledged |= text.contains("[Request ID :##" + id + "##] Acknowledgement: Laptop broken") && mail.delete();
			if (text.contains("[Request ID :##" + id + "##] Status: Laptop broken") && mail.delete()) {
				// Keeps only the bracketed Message-ID value: for a header "Message-ID: <x>" the
				// result is "<x>". (?s) lets .* cross line breaks.
				messageId = text.replaceAll("(?s).*Message-ID: (<[^>]+>).*", "$1");
			}
		}
		assertTrue(acknowledged && messageId != null);
		// a reply naming the status mail by In-Reply-To alone is added to the request, not made a new one
		Path box = Files.createTempDirectory("inbox");
		// The reply points at the status mail only through In-Reply-To; its subject carries no
		// request id tag.
		Files.writeString(box.resolve("1.eml"), "From: rita@example.com\r\nSubject: Re: your mail\r\nIn-Reply-To: " + messageId
				+ "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain\r\n\r\nStill broken.\r\n");
		TaskEngine.getInstance().scheduleOnce(MailFetchTask.class.getName(),
				new TaskContext("AckReplyTest", null, null, null, Collections.singletonMap("folder", box.toString())), 0, TimeUnit.SECONDS);
		Criteria ofRequest = new Criteria(Column.getColumn("Notify_Request", "REQUESTID"), id, QueryConstants.EQUAL);
		// Waits up to 5 s (50 × 100 ms) for the request's Notify_Request row count to reach 3, the
		// figure the assertion expects once the reply is added.
		for (int i = 0; i < 50 && DataAccess.get("Notify_Request", ofRequest).size("Notify_Request") < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(3, DataAccess.get("Notify_Request", ofRequest).size("Notify_Request"));
	}
}
