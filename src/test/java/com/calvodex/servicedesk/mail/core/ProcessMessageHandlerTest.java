/*
 * Feeds .eml files through MailFetchTask, scheduled on TaskEngine with a folder parameter. It then
 * polls /api/v3/incoming_mails and /api/v3/requests until the mail and the request built from it
 * appear. The incoming mail list is shared by the tests, so fetch waits for a total count and the
 * second test reads the last entry. The third test skips the task and calls
 * ProcessMessageHandler.loadProperties and MailAPI.uploadAttachment directly on an IncomingMail
 * built from text.
 */
package com.calvodex.servicedesk.mail.core;

import static com.calvodex.servicedesk.server.ApiTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.server.ApiTestSupport;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Incoming mail: the mail fetch task reads a mailbox, ProcessMessageHandler loads each mail, it lands in /api/v3/incoming_mails and ModuleHandler hands it on. */
class ProcessMessageHandlerTest {
	/**
	 * Three parts: HTML holding a data: image, a PNG whose Content-ID the HTML never references,
	 * and a log.txt attachment. The headers include Bcc but no Cc.
	 */
	private static final String MAIL = "From: \"Pat Caller\" <pat@example.org>\r\nTo: help@example.com\r\nBcc: audit@example.com\r\n"
			+ "Subject: Printer jammed\r\nMessage-ID: <m1@example.org>\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
			+ "--b1\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n<p>Jammed <img src=\"data:image/png;base64,QUJD\"></p>\r\n"
			+ "--b1\r\nContent-Type: image/png\r\nContent-ID: <unused1>\r\nContent-Transfer-Encoding: base64\r\n\r\nQUJD\r\n"
			+ "--b1\r\nContent-Type: text/plain; name=\"log.txt\"\r\nContent-Disposition: attachment; filename=\"log.txt\"\r\n\r\nerror 42\r\n--b1--\r\n";

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Schedules one immediate fetch of box, then polls every 100 ms, at most 50 times, until the
	 * list holds expected entries. It returns whatever was seen last, which may be short on
	 * timeout.
	 */
	private static JSONArray fetch(Path box, int expected) throws Exception {
		TaskEngine.getInstance().scheduleOnce(MailFetchTask.class.getName(),
				new TaskContext("MailFetchTest", null, null, null, Collections.singletonMap("folder", box.toString())), 0, TimeUnit.SECONDS);
		JSONArray mails = new JSONArray();
		for (int i = 0; i < 50 && mails.length() < expected; i++) {
			Thread.sleep(100);
			mails = api("GET", "/api/v3/incoming_mails", null).getJSONArray("incoming_mails");
		}
		return mails;
	}

	@Test
	void fetchedMailIsLoadedWithInlineImagesAttachmentsAndBccAndHandedOn() throws Exception {
		Path box = Files.createTempDirectory("inbox");
		Files.writeString(box.resolve("1.eml"), MAIL);
		JSONObject mail = fetch(box, 1).getJSONObject(0);
		assertEquals("pat@example.org", mail.getString("from"));
		assertEquals("Pat Caller", mail.getString("sender_name"));
		assertEquals("Printer jammed", mail.getString("subject"));
		// This mail carries a Bcc header; the headerless mail in the next test is expected to
		// report false.
		assertTrue(mail.getBoolean("is_bcc"));
		assertTrue(mail.getBoolean("has_inline"));
		// The unreferenced inline image became an attachment; the data: image became an inline cid.
		assertTrue(mail.getBoolean("has_attachments"));
		assertTrue(mail.getString("description").contains("src=\"cid:Image"));
		assertEquals("Not Provided", mail.getString("cc"));
		// Waits up to 5 s for the fetch task to move the file into processed under the mailbox.
		for (int i = 0; i < 50 && !Files.exists(box.resolve("processed/1.eml")); i++) {
			Thread.sleep(100); // the mail is moved after it is stored
		}
		assertTrue(Files.exists(box.resolve("processed/1.eml")));
		// ModuleHandler hands the mail, which belongs to no request yet, on: it becomes a new request.
		JSONObject request = null;
		// Polls the request list for an exact subject match. The sleep drops to 0 once the request
		// is found; on timeout request stays null and the status check throws.
		for (int i = 0; i < 50 && request == null; i++) {
			JSONArray found = api("GET", "/api/v3/requests", new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"Printer jammed\"}}}"))
					.getJSONArray("requests");
			request = found.length() > 0 ? found.getJSONObject(0) : null;
			Thread.sleep(request == null ? 100 : 0);
		}
		assertEquals("Open", request.getJSONObject("status").getString("name"));
	}

	@Test
	void mailWithoutHeadersGetsPlaceholdersAndIsNotBcc() throws Exception {
		Path box = Files.createTempDirectory("inbox");
		// The leading blank line ends an empty header block, so the text is body only.
		Files.writeString(box.resolve("2.eml"), "\r\nno headers at all\r\n");
		// Expects 2 entries: the list is expected to hold one earlier mail besides this one, so
		// the newest is read from the end.
		JSONArray mails = fetch(box, 2);
		JSONObject mail = mails.getJSONObject(mails.length() - 1);
		assertEquals("Not Provided", mail.getString("from"));
		assertEquals("Not Provided", mail.getString("subject"));
		assertFalse(mail.getBoolean("is_bcc"));
	}

	@Test
	void attachedMailAndSameNamedAttachmentsAreEachKept() throws Exception {
		// One header block is used for both attachments, so two parts share the filename log.txt.
		String att = "--b3\r\nContent-Type: text/plain; name=\"log.txt\"\r\nContent-Disposition: attachment; filename=\"log.txt\"\r\n\r\n";
		String text = "From: pat@example.org\r\nSubject: Logs\r\nMessage-ID: <m3@example.org>\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b3\"\r\n\r\n"
				+ "--b3\r\nContent-Type: text/plain\r\n\r\nSee the logs\r\n" + att + "first\r\n" + att + "second\r\n"
				+ "--b3\r\nContent-Type: message/rfc822\r\nContent-Disposition: attachment\r\n\r\nSubject: Old\r\n\r\nforwarded text\r\n--b3--\r\n";
		// Built from the raw bytes with a Session on empty properties, bypassing the mailbox and
		// the task.
		IncomingMail mail = new IncomingMail(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(text.getBytes())));
		ProcessMessageHandler.getInstance().loadProperties(new MailScheduleBean(mail, "inbox", "INBOX"));
		MailAPI.getInstance().uploadAttachment(mail);
		// The attached message/rfc822 part's text must stay out of the HTML body.
		assertFalse(mail.htmlContent.contains("forwarded text"));
		// Three distinct stored paths: the two log.txt parts and the attached mail each get their
		// own, with none overwritten.
		assertEquals(3, mail.attachmentList.stream().map(a -> a.get("path")).distinct().count());
	}
}
