package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Notification mail jobs queued through the job scheduler and run by MailNotificationJobExecutor. */
class MailNotificationJobExecutorTest {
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
		queue(new JSONObject().put("ENTITY_NAME", "ANNOUNCEMENT").put("ANNOUNCEMENT_OBJ", new JSONObject().put("title", "Office closed")
				.put("content", "Closed on Friday").put("email_ids", new JSONArray().put("a@example.com").put("b@example.com"))));
		assertEquals(2, outboxCount(2));
		File[] mails = new File(home.toFile(), "mail/outbox").listFiles();
		assertTrue(Files.readString(mails[0].toPath()).contains("Subject: Office closed"));
	}

	@Test
	void jobsWithoutAnnouncementOrKnownEntitySendNothing() throws Exception {
		int before = outboxCount(0);
		queue(new JSONObject().put("ENTITY_NAME", "ANNOUNCEMENT"));
		queue(new JSONObject().put("ENTITY_NAME", "UNKNOWN").put("NOTIFY_FROM", "NOWHERE"));
		queue(new JSONObject().put("EXECUTE_USING_ACTION_DISPATCHER", true).put("EXECUTOR_MODULE", "no_module"));
		Thread.sleep(800);
		assertEquals(before, outboxCount(before + 1));
	}

	@Test
	void requestAcknowledgementIsSentByTheJob() throws Exception {
		try (JobLog log = new JobLog()) {
			ApiTestSupport.api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Laptop broken\",\"requester\":{\"id\":1}}}"));
			assertEquals("done", log.awaitEnd("MAIL_NOTIFICATION_JOB"));
		}
		boolean sent = false;
		for (File mail : new File(home.toFile(), "mail/outbox").listFiles()) {
			// the mail is taken out, so the other tests count only theirs
			sent |= Files.readString(mail.toPath()).contains("Acknowledgement: Laptop broken") && mail.delete();
		}
		assertTrue(sent);
	}
}
