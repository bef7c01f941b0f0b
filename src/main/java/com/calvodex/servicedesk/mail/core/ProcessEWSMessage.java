/*
 * Fills an IncomingMail from the EWS EmailMessage it wraps, in one of two passes chosen by the
 * mail's propertyType. The basic pass copies the sender, recipients, subject, threading ids,
 * priority and received time. The other pass stores the body as HTML and splits file attachments
 * into inline images, keyed by cid, and ordinary attachments. The caller sets propertyType before
 * each call; a mail with any other type is left untouched, and any failure inside either pass is
 * rethrown as a FetcherException.
 */
package com.calvodex.servicedesk.mail.core;

import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeader;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

/** Loads the properties of a mail fetched through Exchange Web Services into its IncomingMail. */
public class ProcessEWSMessage {

	/**
	 * Stateless singleton; all state lives in the IncomingMail passed to loadProperties.
	 */
	private static final ProcessEWSMessage INSTANCE = new ProcessEWSMessage();

	private ProcessEWSMessage() {
	}

	public static ProcessEWSMessage getInstance() {
		return INSTANCE;
	}

	public void loadProperties(MailScheduleBean scheduleBean) throws FetcherException {
		IncomingMail mail = scheduleBean.getIncomingMail();
		// getMessage must hold an EWS EmailMessage here, and this cast runs before the try, so a
		// message of another type escapes as a ClassCastException rather than a FetcherException.
		EmailMessage message = (EmailMessage) mail.getMessage();
		try {
			if (mail.propertyType == MailConstants.PropertyType.BASIC_PROPERTIES) {
				// From is preferred and Sender is used only when From is absent; with neither, the
				// from address and sender name keep whatever values they had.
				EmailAddress from = message.getFrom() != null ? message.getFrom() : message.getSender();
				if (from != null) {
					mail.setFromAddress(from.getAddress());
					// The display name falls back to the address when the name is missing.
					mail.setSenderName(from.getName() != null ? from.getName() : from.getAddress());
				}
				// Each recipient list becomes one comma-separated string of addresses, or null
				// when the list is missing or no entry has an address.
				mail.setToAddress(join(message.getToRecipients()));
				mail.setCcAddress(join(message.getCcRecipients()));
				mail.setBccAddress(join(message.getBccRecipients()));
				mail.setReplyAddress(join(message.getReplyTo()));
				mail.subject = message.getSubject();
				mail.setMessageId(message.getInternetMessageId());
				mail.setInReplyTo(message.getInReplyTo());
				mail.setReferencesHeader(message.getReferences());
				if (message.getInternetMessageHeaders() != null) {
					// If the header collection exists but has no X-Priority, xPriority is set to
					// null; if the collection itself is null, xPriority keeps its previous value.
					InternetMessageHeader priority = message.getInternetMessageHeaders().find("X-Priority");
					mail.xPriority = priority == null ? null : priority.getValue();
				}
				if (message.getDateTimeReceived() != null) {
					mail.receivedTime = message.getDateTimeReceived().getTime();
				}
			} else if (mail.propertyType == MailConstants.PropertyType.OTHER_PROPERTIES) {
				MessageBody body = message.getBody();
				if (body != null) {
					// A plain-text body is escaped and turned into HTML by
					// ProcessMailMessage.plainToHtml, and an HTML body is stored as is, so
					// htmlContent is HTML in both cases.
					mail.htmlContent = body.getBodyType() == BodyType.Text ? ProcessMailMessage.plainToHtml(MessageBody.getStringFromMessageBody(body)) : MessageBody.getStringFromMessageBody(body);
				}
				if (message.getAttachments() != null) {
					for (Attachment att : message.getAttachments()) {
						// Attachments that are not FileAttachment are skipped.
						if (!(att instanceof FileAttachment)) {
							continue;
						}
						FileAttachment fa = (FileAttachment) att;
						// Content that did not come with the message is fetched with load() first;
						// the stream is then built over the whole byte array in memory.
						if (fa.getContent() == null) {
							fa.load();
						}
						BufferedInputStream stream = new BufferedInputStream(new ByteArrayInputStream(fa.getContent()));
						String name = fa.getName() != null ? fa.getName() : "attachment";
						// An inline attachment with a Content-ID becomes an inline image: its id,
						// stripped of angle brackets and prefixed with "cid:" (for example
						// <img1@x> gives cid:img1@x), maps to the file name, and the name maps to
						// the stream. Inline parts without a Content-ID are added as ordinary
						// attachments.
						if (fa.getIsInline() && fa.getContentId() != null) {
							mail.inlineCidVsFileNameMap.put("cid:" + fa.getContentId().replaceAll("[<>]", ""), name);
							mail.inlineFileNameVsStreamMap.put(name, stream);
						} else {
							mail.addAttachment(name, stream, false);
						}
					}
				}
			}
		} catch (Exception e) {
			// The message names the pass that was being read, and the original exception is kept
			// as the cause.
			throw new FetcherException("Cannot read the " + mail.propertyType + " of the EWS mail", e);
		}
	}

	/**
	 * Joins the addresses with commas and skips entries without one, so [a@x, (no address), b@y]
	 * gives "a@x,b@y". It returns null for a null collection or when no address remains.
	 */
	private static String join(EmailAddressCollection addresses) {
		if (addresses == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (EmailAddress a : addresses) {
			if (a.getAddress() != null) {
				// A comma goes before every address except the first one appended, so skipped
				// entries leave no stray separator.
				sb.append(sb.length() > 0 ? "," : "").append(a.getAddress());
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}
}
