/*
 * Helpers the mail handlers call between fetching a mail and storing it. Threading lookups match
 * the mail's In-Reply-To, Message-ID and References values against stored notifications and leave
 * the found rows in incomingMail.notificationDO; title lookups read the entity tag with TITLE_TAG.
 * Attachment and inline image streams are written to folders under the server home. Files over the
 * size limit are listed in avScanDetails and reported to the sender afterwards. Other helpers add
 * unknown senders as requesters, detect bounces, strip quoted text from replies and build a
 * plain-text summary of a request.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Lookups and storage the mail handlers share. Notification mails carry their entity in the title
 * as "[Request ID :##12##]" (also Change, Release, Approval) and are recorded in Notification
 * (MESSAGEID, NOTIFICATIONTYPE) with a Notify_<module> row, which threading headers are matched
 * against.
 */
public class MailAPI {

	private static final Logger logger = Logger.getLogger(MailAPI.class.getName());
	private static final MailAPI INSTANCE = new MailAPI();
	/**
	 * This order decides which module moduleOfNotification reports when a notification is linked
	 * in more than one Notify_ table.
	 */
	private static final String[] MODULES = {"Request", "Change", "Release", "Approval"};
	/**
	 * Matches tags such as "[Request ID :##12##]" or "[change id: ##7##]" in any letter case, with
	 * optional spaces around the colon; group 1 is the module and group 2 the id.
	 */
	private static final Pattern TITLE_TAG = Pattern.compile("\\[(Request|Change|Release|Approval) ID\\s*:\\s*##(\\d+)##\\]", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches mailer-daemon, postmaster or mail-daemon followed by @ anywhere in the address, in
	 * any letter case.
	 */
	private static final Pattern BOUNCE_SENDER = Pattern.compile("(mailer-daemon|postmaster|mail-daemon)@", Pattern.CASE_INSENSITIVE);
	private static final Pattern BOUNCE_SUBJECT = Pattern.compile("(undeliverable|undelivered mail|delivery status notification \\(failure\\)|mail delivery failed|returned mail|delivery failure)", Pattern.CASE_INSENSITIVE);

	private MailAPI() {
	}

	public static MailAPI getInstance() {
		return INSTANCE;
	}

	/** The title tag that ties a notification mail to its entity. */
	public static String getTitleTag(String module, Long entityId) {
		// Builds the form TITLE_TAG reads back; ("Request", 12) gives "[Request ID :##12##]".
		return "[" + module + " ID :##" + entityId + "##]";
	}

	public String getModuleFromTitle(String subject) {
		if (subject == null) {
			return null;
		}
		// Only the first tag in the title counts, and the match is mapped back to its spelling in
		// MODULES, so "[REQUEST ID :##5##]" gives Request.
		Matcher m = TITLE_TAG.matcher(subject);
		if (!m.find()) {
			return null;
		}
		for (String module : MODULES) {
			if (module.equalsIgnoreCase(m.group(1))) {
				return module;
			}
		}
		return null;
	}

	/** The entity id of the given module's tag in the title, or null. */
	public Long getParentIdFromTitle(String subject, String module) {
		if (subject == null) {
			return null;
		}
		Matcher m = TITLE_TAG.matcher(subject);
		// Scans all tags, so a title tagged for both a request and an approval still gives the
		// approval id when asked for Approval. A digit run beyond the long range makes
		// Long.valueOf throw NumberFormatException.
		while (m.find()) {
			if (m.group(1).equalsIgnoreCase(module)) {
				return Long.valueOf(m.group(2));
			}
		}
		return null;
	}

	/**
	 * Finds the notifications that the In-Reply-To, Message-ID and References headers name. Keys:
	 * replyid_notifId, messageid_notifId, referenceid_notifId, notificationtype and module (of the
	 * In-Reply-To notification, else of the References one). Fills incomingMail.notificationDO with
	 * the notification rows and their Notify_* rows.
	 */
	public HashMap getNotificationId(IncomingMail incomingMail) throws FetcherException {
		HashMap<String, Object> result = new HashMap<>();
		try {
			DataObject notifDO = DataAccessUtil.getInstance().constructDataObject();
			// Each lookup adds its Notification row to notifDO, so the object holds each matched
			// notification once.
			Row reply = findNotification(incomingMail.getInReplyTo(), notifDO);
			Row own = findNotification(incomingMail.getMessageId(), notifDO);
			Row ref = null;
			List<String> refs = splitReferences(incomingMail.getReferencesHeader());
			// References are tried from the last id back to the first, and the first one that has
			// a stored notification wins.
			for (int i = refs.size() - 1; i >= 0 && ref == null; i--) {
				ref = findNotification(refs.get(i), notifDO);
			}
			// In-Reply-To decides the type and module, and References are used only when
			// In-Reply-To matched nothing; a match on the mail's own Message-ID only fills
			// messageid_notifId.
			Row typed = reply != null ? reply : ref;
			result.put("replyid_notifId", reply == null ? null : reply.get("NOTIFICATIONID"));
			result.put("messageid_notifId", own == null ? null : own.get("NOTIFICATIONID"));
			result.put("referenceid_notifId", ref == null ? null : ref.get("NOTIFICATIONID"));
			result.put("notificationtype", typed == null ? null : typed.get("NOTIFICATIONTYPE"));
			// moduleOfNotification also copies that notification's Notify_ rows into notifDO,
			// which is where ApprovalMailHandler finds the Notify_Approval row.
			result.put("module", typed == null ? null : moduleOfNotification((Long) typed.get("NOTIFICATIONID"), notifDO));
			// An empty object is stored as null, so handlers see a non-null notificationDO only
			// when something matched.
			incomingMail.notificationDO = notifDO.isEmpty() ? null : notifDO;
		} catch (DataAccessException e) {
			throw new FetcherException("Cannot look up the notifications of the mail", e);
		}
		return result;
	}

	private Row findNotification(String messageId, DataObject into) throws DataAccessException {
		if (messageId == null || messageId.trim().isEmpty()) {
			return null;
		}
		Criteria crit = new Criteria(Column.getColumn("Notification", "MESSAGEID"), messageId.trim(), 0);
		Row row = DataAccessUtil.getInstance().getFirstRow("Notification", crit);
		// The row is added only when notifDO does not hold that NOTIFICATIONID yet, so an
		// In-Reply-To and a reference that name the same mail do not add it twice.
		if (row != null && into.getRow("Notification", new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), row.get("NOTIFICATIONID"), 0)) == null) {
			into.addRow(row);
		}
		return row;
	}

	private String moduleOfNotification(Long notificationId, DataObject into) throws DataAccessException {
		for (String module : MODULES) {
			String table = "Notify_" + module;
			// The Notify_ tables are queried in MODULES order; the first with a row for the
			// notification wins, and its rows are copied into the caller's object.
			DataObject linked = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "NOTIFICATIONID"), notificationId, 0));
			if (linked.containsTable(table)) {
				for (Iterator<Row> it = linked.getRows(table); it.hasNext(); ) {
					into.addRow(it.next());
				}
				return module;
			}
		}
		return null;
	}

	/**
	 * Takes every <...> token, so "<id1> <id2>" gives [<id1>, <id2>]; only a header without any
	 * bracketed id is split on whitespace instead.
	 */
	private static List<String> splitReferences(String header) {
		List<String> list = new ArrayList<>();
		if (header != null) {
			Matcher m = Pattern.compile("<[^>]+>").matcher(header);
			while (m.find()) {
				list.add(m.group());
			}
			if (list.isEmpty() && !header.trim().isEmpty()) {
				for (String s : header.trim().split("\\s+")) {
					list.add(s);
				}
			}
		}
		return list;
	}

	/** The module of the newest notification that the References header names. */
	public String getModuleFromReferenceHeader(String referencesHeader) throws DataAccessException {
		List<String> refs = splitReferences(referencesHeader);
		// A throwaway object, needed because findNotification and moduleOfNotification add the
		// rows they find to one.
		DataObject scratch = DataAccessUtil.getInstance().constructDataObject();
		// Unlike getNotificationId, a referenced notification with no Notify_ row is passed over
		// and older references are tried.
		for (int i = refs.size() - 1; i >= 0; i--) {
			Row n = findNotification(refs.get(i), scratch);
			if (n != null) {
				String module = moduleOfNotification((Long) n.get("NOTIFICATIONID"), scratch);
				if (module != null) {
					return module;
				}
			}
		}
		return null;
	}

	/** A reply to an approval mail: its title carries an Approval tag or it answers an approval notification. */
	public boolean isApprovalEmailReply(IncomingMail incomingMail) {
		if ("Approval".equals(getModuleFromTitle(incomingMail.subject))) {
			return true;
		}
		// Without an Approval title tag, the mail must answer a known notification whose type
		// contains APPROVAL in any letter case.
		return incomingMail.notificationIdForReplyId != null && incomingMail.notificationType != null
				&& incomingMail.notificationType.toUpperCase().contains("APPROVAL");
	}

	/** The sender's user id; an unknown sender is added as a requester when the setting allows it, else null. */
	public Long getAddedUserID(String from, String to, String senderName) throws DataAccessException {
		// A null or NOT_PROVIDED sender returns null without any lookup.
		if (from == null || MailConstants.NOT_PROVIDED.equals(from)) {
			return null;
		}
		Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(from);
		if (userId != null) {
			return userId;
		}
		// An unknown sender is added only when the MailServer setting ADD_NEW_USERS reads true in
		// any letter case; it defaults to false.
		if (!"true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("ADD_NEW_USERS", "MailServer", "false"))) {
			return null;
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row user = new Row("SDUser");
		// The new id is one more than the largest USERID stored, found by scanning every SDUser
		// row.
		user.set("USERID", nextId("SDUser", "USERID"));
		// FIRST_NAME falls back to the address when no sender name is known.
		user.set("FIRST_NAME", senderName == null || MailConstants.NOT_PROVIDED.equals(senderName) ? from : senderName);
		user.set("EMAILID", from);
		user.set("USERTYPE", "Requester");
		dobj.addRow(user);
		DataAccessUtil.getInstance().add(dobj);
		logger.log(Level.INFO, "Requester added for the mail sender {0} (mail to {1})", new Object[]{from, to});
		return (Long) user.get("USERID");
	}

	/** One more than the largest value of the column. */
	private static Long nextId(String table, String column) throws DataAccessException {
		long max = 0;
		for (Row r : DataAccessUtil.rows(DataAccessUtil.getInstance().get(table, null), table)) {
			if (r.get(column) instanceof Number) {
				max = Math.max(max, ((Number) r.get(column)).longValue());
			}
		}
		return max + 1;
	}

	public boolean isBouncedMailEnabled() {
		try {
			// Bounce checking stays on unless BOUNCE_CHECK holds a value other than true, and it
			// also stays on when the setting cannot be read.
			return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("BOUNCE_CHECK", "MailServer", "true"));
		} catch (DataAccessException e) {
			return true;
		}
	}

	/** A delivery failure report: sent by a mailer daemon, titled as one, or a multipart/report. */
	public boolean isBouncedMail(IncomingMail incomingMail) {
		String from = incomingMail.getFromAddress();
		String subject = incomingMail.subject;
		// Sender first, then subject, then, for jakarta.mail messages only, the top-level
		// multipart/report type; EWS and Graph mails are judged by sender and subject alone.
		if (from != null && BOUNCE_SENDER.matcher(from).find()) {
			return true;
		}
		if (subject != null && BOUNCE_SUBJECT.matcher(subject).find()) {
			return true;
		}
		Object msg = incomingMail.getMessage();
		try {
			// An exception while the MIME type is read counts as not bounced.
			return msg instanceof jakarta.mail.Message && ((jakarta.mail.Message) msg).isMimeType("multipart/report");
		} catch (Exception e) {
			return false;
		}
	}

	/** Largest attachment kept, in bytes (setting MailServer/MAX_ATTACHMENT_SIZE, default 10 MB). */
	private long maxAttachmentSize() {
		try {
			// The default is 10 * 1024 * 1024 = 10485760 bytes, and a setting that does not parse
			// as a number also falls back to it.
			return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ATTACHMENT_SIZE", "MailServer", String.valueOf(10L * 1024 * 1024)));
		} catch (Exception e) {
			return 10L * 1024 * 1024;
		}
	}

	private File mailDir(IncomingMail mail, String kind) {
		// The folder is named after the Message-ID, with every character other than letters,
		// digits, dot, @ and - replaced by _, so <a.b@c> gives _a.b@c_. A mail without a
		// Message-ID uses its identity hash code.
		String key = mail.getMessageId() != null ? mail.getMessageId() : String.valueOf(System.identityHashCode(mail));
		File dir = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "mail" + File.separator + kind + File.separator + key.replaceAll("[^A-Za-z0-9.@-]", "_"));
		dir.mkdirs();
		return dir;
	}

	/** Stores a stream as a file; returns null (and records the name as stripped) when it is too large. */
	private File store(IncomingMail mail, File dir, String name, BufferedInputStream in) throws Exception {
		// The stream is read to its end here, so it cannot be read a second time after this call.
		byte[] data = in.readAllBytes();
		// Only the last path segment is kept, and the characters \ / : * ? " < > | become _, so
		// "dir/report?.pdf" gives "report_.pdf".
		String safe = new File(name).getName().replaceAll("[\\\\/:*?\"<>|]", "_");
		// An oversized file is only named in avScanDetails under strippedFiles; nothing is written
		// and the caller gets null.
		if (data.length > maxAttachmentSize()) {
			List<String> stripped = (List<String>) mail.avScanDetails.computeIfAbsent("strippedFiles", k -> new ArrayList<String>());
			stripped.add(safe);
			return null;
		}
		File file = new File(dir, safe);
		// A name already taken gets a counter prefix, so a second a.pdf becomes 1_a.pdf and a
		// third 2_a.pdf.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, i + "_" + safe);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/** Writes the attachments to the mail attachment folder; each entry gets its "path". */
	public void uploadAttachment(IncomingMail incomingMail) throws FetcherException {
		File dir = mailDir(incomingMail, "attachments");
		try {
			for (HashMap<String, Object> att : incomingMail.attachmentList) {
				BufferedInputStream in = (BufferedInputStream) att.get("stream");
				// Entries that already have a path are skipped, so a second call does not write
				// the same files again.
				if (in != null && att.get("path") == null) {
					File f = store(incomingMail, dir, (String) att.get("name"), in);
					att.put("path", f == null ? null : f.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			throw new FetcherException("Cannot store the attachments of the mail", e);
		}
	}

	/** Writes the inline images out and points their cid: sources in the content at the stored files. */
	public void uploadInlineImage(IncomingMail incomingMail) throws FetcherException {
		File dir = mailDir(incomingMail, "inline");
		try {
			String html = incomingMail.htmlContent;
			// Each cid is resolved through its file name; an image whose name has no stream is
			// skipped, and its cid reference stays in the HTML.
			for (Map.Entry<String, String> e : incomingMail.inlineCidVsFileNameMap.entrySet()) {
				BufferedInputStream in = incomingMail.inlineFileNameVsStreamMap.get(e.getValue());
				if (in == null) {
					continue;
				}
				File f = store(incomingMail, dir, e.getValue(), in);
				if (html != null) {
					// Only the quoted form is replaced: src="cid:logo@x" becomes
					// src="/mail/inline/<folder>/logo.png", and the reference to an oversized
					// image becomes an empty quoted string.
					html = html.replace("\"" + e.getKey() + "\"", "\"" + (f == null ? "" : "/mail/inline/" + dir.getName() + "/" + f.getName()) + "\"");
				}
			}
			// htmlContent is written back once at the end, so a failure partway through leaves it
			// unchanged.
			incomingMail.htmlContent = html;
		} catch (Exception e) {
			throw new FetcherException("Cannot store the inline images of the mail", e);
		}
	}

	/** Tells the sender which files were left out of the mail that was added to an entity. */
	public void sendAttachmentInlineImagesStrippedNotificationMail(IncomingMail incomingMail) {
		List<String> stripped = (List<String>) incomingMail.avScanDetails.get("strippedFiles");
		String to = incomingMail.getFromAddress();
		// No notice is sent when nothing was stripped, when the sender is unknown or NOT_PROVIDED,
		// or when the mail is a bounce.
		if (stripped == null || stripped.isEmpty() || to == null || MailConstants.NOT_PROVIDED.equals(to) || incomingMail.isBouncedMail) {
			return;
		}
		StringBuilder body = new StringBuilder("<p>The following files of your mail \"").append(escape(incomingMail.subject)).append("\" were not added because they are too large:</p><ul>");
		for (String s : stripped) {
			body.append("<li>").append(escape(s)).append("</li>");
		}
		body.append("</ul>");
		String module = (String) incomingMail.avScanDetails.get("module");
		try {
			// The title carries the entity tag only when avScanDetails holds a module, written by
			// DefaultMailHandler.addMailToEntity, and the mail has a moduleId.
			String title = "Files removed from your mail" + (module != null && incomingMail.moduleId != null ? " " + getTitleTag(module, incomingMail.moduleId) : "");
			new OutgoingMailBuilder().setToAddress(to).setTitle(title).setDescription(body.toString()).setInReplyTo(incomingMail.getMessageId())
					.setModule(module).setModuleId(incomingMail.moduleId).build().send();
		} catch (Exception e) {
			// A sending failure is logged rather than thrown, so it does not fail the processing
			// of the mail.
			logger.log(Level.WARNING, "Cannot send the stripped-files notice to " + to, e);
		}
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The request's description followed by its newest conversations (mails recorded for it) and
	 * notes, as plain text, cut to maxCharacter characters.
	 */
	public String getConversationDetailsForSummary(Long workOrderId, Long maxConvoCount, Long maxNotesCount, Long maxCharacter) throws Exception {
		StringBuilder sb = new StringBuilder();
		Row wo = DataAccessUtil.getInstance().getFirstRow("WorkOrder", DataAccessUtil.eq("WorkOrder", "WORKORDERID", workOrderId));
		if (wo != null && wo.get("DESCRIPTION") != null) {
			sb.append(text(String.valueOf(wo.get("DESCRIPTION")))).append('\n');
		}
		// A conversation is a notification linked in Notify_Request that also has both a
		// Notification row and a NotificationToDesc row; any other link is skipped.
		List<Row> links = DataAccessUtil.rows(DataAccessUtil.getInstance().get("Notify_Request", DataAccessUtil.eq("Notify_Request", "REQUESTID", workOrderId)), "Notify_Request");
		List<Row[]> convos = new ArrayList<>();
		for (Row link : links) {
			Object nid = link.get("NOTIFICATIONID");
			Row n = DataAccessUtil.getInstance().getFirstRow("Notification", DataAccessUtil.eq("Notification", "NOTIFICATIONID", nid));
			Row d = DataAccessUtil.getInstance().getFirstRow("NotificationToDesc", DataAccessUtil.eq("NotificationToDesc", "NOTIFICATIONID", nid));
			if (n != null && d != null) {
				convos.add(new Row[]{n, d});
			}
		}
		// Sorted newest first by NOTIFICATIONDATE; a missing or non-numeric date counts as 0 and
		// sorts last.
		convos.sort((a, b) -> Long.compare(num(b[0].get("NOTIFICATIONDATE")), num(a[0].get("NOTIFICATIONDATE"))));
		// The Long limit is unboxed for the comparison, so a null maxConvoCount throws
		// NullPointerException.
		for (int i = 0; i < convos.size() && i < maxConvoCount; i++) {
			sb.append("Conversation: ").append(text(String.valueOf(convos.get(i)[1].get("DESCRIPTION")))).append('\n');
		}
		List<Row> notes = new ArrayList<>(DataAccessUtil.rows(DataAccessUtil.getInstance().get("Notes", DataAccessUtil.eq("Notes", "WORKORDERID", workOrderId)), "Notes"));
		// Notes are sorted newest first by NOTESDATE in the same way, and a missing date counts as
		// 0.
		notes.sort((a, b) -> Long.compare(num(b.get("NOTESDATE")), num(a.get("NOTESDATE"))));
		for (int i = 0; i < notes.size() && i < maxNotesCount; i++) {
			sb.append("Note: ").append(text(String.valueOf(notes.get(i).get("NOTESTEXT")))).append('\n');
		}
		// The text is cut by characters after all parts are joined, so with maxCharacter 100 a
		// long description can leave no room for conversations or notes.
		return sb.length() > maxCharacter ? sb.substring(0, maxCharacter.intValue()) : sb.toString();
	}

	private static long num(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : 0L;
	}

	private static String text(String html) {
		// Parses the HTML with Jsoup and keeps only its text content, dropping all markup.
		return Jsoup.parse(html).text();
	}

	/** The text of a reply mail without the quoted earlier mails (blockquotes and quote markers). */
	public String getCurrentMailContentFromBlockquote(String htmlContent) {
		if (htmlContent == null) {
			return null;
		}
		Document doc = Jsoup.parse(htmlContent);
		// Removes the quoted blocks these selectors pick out: blockquote elements,
		// div.gmail_quote, and the appendonsend and divRplyFwdMsg divs.
		doc.select("blockquote, div.gmail_quote, div#appendonsend, div#divRplyFwdMsg").remove();
		String text = doc.text();
		// Everything from the first reply marker onward is cut, so "Approve On Monday someone
		// wrote: ..." gives "Approve". The search runs on the flattened text, so a matching phrase
		// inside the reply itself also cuts it.
		Matcher m = Pattern.compile("(On .{1,200}? wrote:|-----Original Message-----|From: .{1,200}? Sent: )").matcher(text);
		if (m.find()) {
			text = text.substring(0, m.start());
		}
		return text.trim();
	}
}
