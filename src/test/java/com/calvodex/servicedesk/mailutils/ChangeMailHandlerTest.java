/*
 * Checks that a mail fetched from a folder ends up linked to the change whose id is embedded in
 * its subject. The test creates a change through the v3 API and writes one raw message file into a
 * temporary folder. It then schedules MailFetchTask once, passing that folder in the task context.
 * Because the fetch runs on the task engine and not on the test thread, the test polls the
 * Notify_Change table until a link row for the change appears.
 */
package com.calvodex.servicedesk.mailutils;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.servicedesk.mail.core.MailFetchTask;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Incoming mail for changes: a fetched mail whose subject carries a change's tag is recorded on that change (ModuleHandler to ChangeMailHandler). */
class ChangeMailHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Counts the Notify_Change rows whose CHANGEID equals the given id; zero means the mail has
	 * not been recorded against the change yet.
	 */
	private static int mailsOfChange(long changeId) throws Exception {
		DataObject links = DataAccess.get("Notify_Change", new Criteria(Column.getColumn("Notify_Change", "CHANGEID"), changeId, QueryConstants.EQUAL));
		return links.size("Notify_Change");
	}

	@Test
	void taggedMailIsRecordedOnItsChange() throws Exception {
		long changeId = api("POST", "/api/v3/changes", new JSONObject("{\"change\":{\"title\":\"Mail target\"}}")).getJSONObject("change").getLong("id");
		Path box = Files.createTempDirectory("inbox");
		// The subject wraps the change id between "##" markers after "Change ID :", which is the
		// tag the handler must find. Lines end in CRLF, as in a raw .eml file.
		Files.writeString(box.resolve("1.eml"), "From: rita@example.com\r\nTo: help@example.com\r\nSubject: Re: [Change ID :##" + changeId
				+ "##] Mail target\r\nMIME-Version: 1.0\r\nContent-Type: text/plain\r\n\r\nPlease go ahead.\r\n");
		TaskEngine.getInstance().scheduleOnce(MailFetchTask.class.getName(),
				new TaskContext("ChangeMailTest", null, null, null, Collections.singletonMap("folder", box.toString())), 0, TimeUnit.SECONDS);
		// Waits for at most 50 checks, 100 ms apart, which is about 5 seconds, and stops as soon
		// as one row exists.
		for (int i = 0; i < 50 && mailsOfChange(changeId) == 0; i++) {
			Thread.sleep(100);
		}
		// Asserts exactly one row, not just one or more, so the mail being recorded twice also
		// fails the test.
		assertEquals(1, mailsOfChange(changeId));
	}
}
