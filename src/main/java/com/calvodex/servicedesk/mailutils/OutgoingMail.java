/*
 * Turns the fields collected by OutgoingMailBuilder into a Jakarta Mail message, hands it to
 * NotificationFactory.deliver and keeps the Message-ID that comes back. The constructor copies the
 * builder once and defaults the content type. send() then reads the MailServer settings for host,
 * port and sender. It adds recipients, threading headers, subject and body, and updates the
 * headers before delivery. Only messageId changes after construction.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A mail going out of the server, built by OutgoingMailBuilder. send() delivers it through the SMTP
 * server of the settings (GlobalConfig category MailServer: SMTP_HOST and SMTP_PORT, default 25), or
 * with no server set to the outbox as NotificationFactory does; a mail already sent
 * (buildForNotification) only carries its record data.
 */
public class OutgoingMail {

	private static final Logger logger = Logger.getLogger(OutgoingMail.class.getName());

	private final Long senderId;
	private final String fromAddress, title, description, contentType, notificationType, toAddress, ccAddress, bccAddress, replyTo, inReplyTo, references, module;
	private final Long moduleId;
	/**
	 * Not final: it starts as the builder's value and is replaced by whatever send() gets back
	 * from delivery.
	 */
	private String messageId;

	OutgoingMail(OutgoingMailBuilder b) {
		senderId = b.senderId;
		fromAddress = b.fromAddress;
		title = b.title;
		description = b.description;
		// With no content type set, the body is sent as HTML; send() appends the charset to this
		// value.
		contentType = b.contentType == null ? "text/html" : b.contentType;
		notificationType = b.notificationType;
		messageId = b.messageId;
		toAddress = b.toAddress;
		ccAddress = b.ccAddress;
		bccAddress = b.bccAddress;
		replyTo = b.replyTo;
		inReplyTo = b.inReplyTo;
		references = b.references;
		module = b.module;
		moduleId = b.moduleId;
	}

	public Long getSenderId() { return senderId; }
	public String getFromAddress() { return fromAddress; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getContentType() { return contentType; }
	public String getNotificationType() { return notificationType; }
	public String getMessageId() { return messageId; }
	public String getToAddress() { return toAddress; }
	public String getCcAddress() { return ccAddress; }
	public String getBccAddress() { return bccAddress; }
	public String getModule() { return module; }
	public Long getModuleId() { return moduleId; }

	/** Sends the mail and returns its Message-ID. */
	public String send() throws Exception {
		GlobalConfigUtil gc = GlobalConfigUtil.getInstance();
		Properties props = new Properties();
		String host = gc.getGlobalConfigValue("SMTP_HOST", "MailServer");
		// With no host set, the session points at localhost, but the flag passed to deliver below
		// still reports that no server was configured.
		props.put("mail.smtp.host", host == null ? "localhost" : host);
		props.put("mail.smtp.port", gc.getGlobalConfigValue("SMTP_PORT", "MailServer", "25"));
		Session session = Session.getInstance(props);
		MimeMessage msg = new MimeMessage(session);
		// A sender set on the builder wins over the FROM_ADDRESS setting; with neither, no From
		// header is set.
		String from = fromAddress != null ? fromAddress : gc.getGlobalConfigValue("FROM_ADDRESS", "MailServer");
		if (from != null) {
			msg.setFrom(new InternetAddress(from));
		}
		addRecipients(msg, Message.RecipientType.TO, toAddress);
		addRecipients(msg, Message.RecipientType.CC, ccAddress);
		addRecipients(msg, Message.RecipientType.BCC, bccAddress);
		// The builder only checks that some address field is non-null. A mail whose only recipient
		// field is blank or "Not Provided" therefore reaches this point with no recipients and
		// fails here.
		if (msg.getAllRecipients() == null || msg.getAllRecipients().length == 0) {
			throw new FetcherException("The mail '" + title + "' has no recipient");
		}
		if (replyTo != null) {
			msg.setReplyTo(InternetAddress.parse(replyTo));
		}
		if (inReplyTo != null) {
			msg.setHeader("In-Reply-To", inReplyTo);
		}
		if (references != null) {
			msg.setHeader("References", references);
		}
		msg.setSubject(title == null ? "" : title, "UTF-8");
		msg.setContent(description == null ? "" : description, contentType + "; charset=UTF-8");
		// saveChanges updates the headers, including the Message-ID, before the message is handed
		// over for delivery.
		msg.saveChanges();
		messageId = com.adventnet.servicedesk.notification.util.NotificationFactory.deliver(msg, host != null, module, moduleId);
		return messageId;
	}

	private static void addRecipients(MimeMessage msg, Message.RecipientType type, String addresses) throws Exception {
		// Blank values and the NOT_PROVIDED placeholder, in any letter case, add nobody.
		if (addresses == null || addresses.trim().isEmpty() || MailConstants.NOT_PROVIDED.equalsIgnoreCase(addresses.trim())) {
			return;
		}
		msg.addRecipients(type, InternetAddress.parse(addresses.replace(';', ','), false));
	}
}
