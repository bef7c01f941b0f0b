/*
 * Collects the fields of an outgoing mail through chained setters and checks one precondition
 * before creating OutgoingMail, which reads these package-private fields directly. build() is for
 * mails still to be sent and needs a recipient field. buildForNotification() is for mails already
 * sent and needs only the Message-ID.
 */
package com.calvodex.servicedesk.mailutils;

/** Builds an OutgoingMail field by field. */
public class OutgoingMailBuilder {

	/**
	 * Package-private so the OutgoingMail constructor can copy them; every field starts null.
	 */
	Long senderId, moduleId;
	String fromAddress, title, description, contentType, notificationType, messageId, toAddress, ccAddress, bccAddress, replyTo, inReplyTo, references, module;

	public OutgoingMailBuilder setSenderId(Long v) { senderId = v; return this; }
	public OutgoingMailBuilder setFromAddress(String v) { fromAddress = v; return this; }
	public OutgoingMailBuilder setTitle(String v) { title = v; return this; }
	public OutgoingMailBuilder setDescription(String v) { description = v; return this; }
	public OutgoingMailBuilder setContentType(String v) { contentType = v; return this; }
	public OutgoingMailBuilder setNotificationType(String v) { notificationType = v; return this; }
	public OutgoingMailBuilder setMessageId(String v) { messageId = v; return this; }
	public OutgoingMailBuilder setToAddress(String v) { toAddress = v; return this; }
	public OutgoingMailBuilder setCcAddress(String v) { ccAddress = v; return this; }
	public OutgoingMailBuilder setBccAddress(String v) { bccAddress = v; return this; }
	public OutgoingMailBuilder setReplyTo(String v) { replyTo = v; return this; }
	public OutgoingMailBuilder setInReplyTo(String v) { inReplyTo = v; return this; }
	public OutgoingMailBuilder setReferences(String v) { references = v; return this; }
	public OutgoingMailBuilder setModule(String v) { module = v; return this; }
	public OutgoingMailBuilder setModuleId(Long v) { moduleId = v; return this; }

	/** A mail to be sent with OutgoingMail.send(). */
	public OutgoingMail build() {
		// Only presence is checked: an empty string or "Not Provided" passes here and is rejected
		// later by send().
		if (toAddress == null && ccAddress == null && bccAddress == null) {
			throw new IllegalStateException("An outgoing mail needs a recipient");
		}
		return new OutgoingMail(this);
	}

	/** A mail that was already sent (it has its Message-ID), to be recorded as a notification. */
	public OutgoingMail buildForNotification() {
		// No recipient is required here, since the mail is only recorded, not sent.
		if (messageId == null) {
			throw new IllegalStateException("A sent mail needs its message id");
		}
		return new OutgoingMail(this);
	}
}
