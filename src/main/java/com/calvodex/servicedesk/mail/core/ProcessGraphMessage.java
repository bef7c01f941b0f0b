/*
 * Fills an IncomingMail from the Graph Message it wraps, using the same two passes as the other
 * loaders, chosen by the mail's propertyType. The basic pass reads the sender, recipients, subject
 * and threading values; the other pass reads the body and the attachments. Graph gives
 * In-Reply-To, References and X-Priority only in the raw internet message headers, so these are
 * looked up by name in that list. Attachments are read only from the page already loaded on the
 * message, and entries without inline bytes are skipped.
 */
package com.calvodex.servicedesk.mail.core;

import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.List;

/** Loads the properties of a mail fetched through Microsoft Graph into its IncomingMail. */
public class ProcessGraphMessage {

	private static final ProcessGraphMessage INSTANCE = new ProcessGraphMessage();

	private ProcessGraphMessage() {
	}

	public static ProcessGraphMessage getInstance() {
		return INSTANCE;
	}

	public void loadProperties(MailScheduleBean scheduleBean) throws FetcherException {
		IncomingMail mail = scheduleBean.getIncomingMail();
		Message message = (Message) mail.getMessage();
		try {
			if (mail.propertyType == MailConstants.PropertyType.BASIC_PROPERTIES) {
				// From wins over Sender; a recipient without an emailAddress leaves the sender
				// fields unset.
				Recipient from = message.from != null ? message.from : message.sender;
				if (from != null && from.emailAddress != null) {
					mail.setFromAddress(from.emailAddress.address);
					mail.setSenderName(from.emailAddress.name != null ? from.emailAddress.name : from.emailAddress.address);
				}
				mail.setToAddress(join(message.toRecipients));
				mail.setCcAddress(join(message.ccRecipients));
				mail.setBccAddress(join(message.bccRecipients));
				mail.setReplyAddress(join(message.replyTo));
				mail.subject = message.subject;
				mail.setMessageId(message.internetMessageId);
				// These three values come from the raw header list; when that list is null, all
				// three are set to null.
				mail.setInReplyTo(header(message, "In-Reply-To"));
				mail.setReferencesHeader(header(message, "References"));
				mail.xPriority = header(message, "X-Priority");
				if (message.receivedDateTime != null) {
					// The OffsetDateTime becomes epoch milliseconds, the same unit the EWS and
					// jakarta.mail loaders store.
					mail.receivedTime = message.receivedDateTime.toInstant().toEpochMilli();
				}
			} else if (mail.propertyType == MailConstants.PropertyType.OTHER_PROPERTIES) {
				if (message.body != null && message.body.content != null) {
					// A TEXT body goes through plainToHtml; content of any other type is kept as
					// is. A missing body or content leaves htmlContent unchanged.
					mail.htmlContent = message.body.contentType == BodyType.TEXT ? ProcessMailMessage.plainToHtml(message.body.content) : message.body.content;
				}
				// Only the current page of the attachment collection is read here; attachments on
				// later pages are not requested.
				List<Attachment> attachments = message.attachments == null ? null : message.attachments.getCurrentPage();
				if (attachments != null) {
					for (Attachment att : attachments) {
						// Non-file attachments and file attachments whose contentBytes were not
						// returned are skipped; unlike the EWS loader, nothing is fetched on
						// demand.
						if (!(att instanceof FileAttachment) || ((FileAttachment) att).contentBytes == null) {
							continue;
						}
						FileAttachment fa = (FileAttachment) att;
						BufferedInputStream stream = new BufferedInputStream(new ByteArrayInputStream(fa.contentBytes));
						String name = fa.name != null ? fa.name : "attachment";
						// isInline is a Boolean that may be null; Boolean.TRUE.equals treats null
						// as not inline and avoids an unboxing NullPointerException.
						if (Boolean.TRUE.equals(fa.isInline) && fa.contentId != null) {
							mail.inlineCidVsFileNameMap.put("cid:" + fa.contentId.replaceAll("[<>]", ""), name);
							mail.inlineFileNameVsStreamMap.put(name, stream);
						} else {
							mail.addAttachment(name, stream, false);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new FetcherException("Cannot read the " + mail.propertyType + " of the Graph mail", e);
		}
	}

	/**
	 * Returns the value of the first header whose name matches without regard to case, so
	 * "in-reply-to" matches In-Reply-To. It returns null when no header matches or the list is
	 * missing.
	 */
	private static String header(Message message, String name) {
		if (message.internetMessageHeaders != null) {
			for (InternetMessageHeader h : message.internetMessageHeaders) {
				if (name.equalsIgnoreCase(h.name)) {
					return h.value;
				}
			}
		}
		return null;
	}

	/**
	 * Comma-joins the addresses of the recipients that have one. It returns null for a null or
	 * empty list, or when no recipient has an address.
	 */
	private static String join(List<Recipient> recipients) {
		if (recipients == null || recipients.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Recipient r : recipients) {
			if (r.emailAddress != null && r.emailAddress.address != null) {
				sb.append(sb.length() > 0 ? "," : "").append(r.emailAddress.address);
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}
}
