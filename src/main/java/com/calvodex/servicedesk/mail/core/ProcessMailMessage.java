/*
 * Fills an IncomingMail from the jakarta.mail Message it wraps, in two passes chosen by
 * propertyType. The basic pass copies the addresses, subject and raw threading headers, plus a
 * received time that falls back to the sent date. The other pass walks the MIME tree recursively
 * with readPart: every text/html leaf goes to one buffer and every text/plain leaf to another,
 * images with a Content-ID go to the inline maps, and other named or attached parts go to the
 * attachment list. The HTML buffer wins over the plain one. plainToHtml is shared with the EWS and
 * Graph loaders.
 */
package com.calvodex.servicedesk.mail.core;

import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailConstants;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Loads the properties of a mail fetched through jakarta.mail (IMAP/POP) into its IncomingMail. */
public class ProcessMailMessage {

	private static final Logger logger = Logger.getLogger(ProcessMailMessage.class.getName());
	private static final ProcessMailMessage INSTANCE = new ProcessMailMessage();

	private ProcessMailMessage() {
	}

	public static ProcessMailMessage getInstance() {
		return INSTANCE;
	}

	public void loadProperties(MailScheduleBean scheduleBean) throws FetcherException {
		IncomingMail mail = scheduleBean.getIncomingMail();
		Message message = (Message) mail.getMessage();
		try {
			if (mail.propertyType == MailConstants.PropertyType.BASIC_PROPERTIES) {
				Address[] from = message.getFrom();
				if (from != null && from.length > 0) {
					// Only the first From address is used, and it is cast to InternetAddress; a
					// From of another Address type makes the cast fail inside the try, and the
					// pass ends in a FetcherException.
					InternetAddress ia = (InternetAddress) from[0];
					mail.setFromAddress(ia.getAddress());
					mail.setSenderName(ia.getPersonal() != null ? ia.getPersonal() : ia.getAddress());
				}
				mail.setToAddress(join(message.getRecipients(Message.RecipientType.TO)));
				mail.setCcAddress(join(message.getRecipients(Message.RecipientType.CC)));
				mail.setBccAddress(join(message.getRecipients(Message.RecipientType.BCC)));
				mail.setReplyAddress(join(message.getReplyTo()));
				mail.subject = message.getSubject();
				// Raw header values are used, so Message-ID, In-Reply-To and References keep the
				// form they were sent in; a header that appears several times is space-joined by
				// header().
				mail.setMessageId(header(message, "Message-ID"));
				mail.setInReplyTo(header(message, "In-Reply-To"));
				mail.setReferencesHeader(header(message, "References"));
				mail.xPriority = header(message, "X-Priority");
				// The received date is preferred and the sent date is the fallback; with neither,
				// receivedTime keeps its previous value.
				if (message.getReceivedDate() != null) {
					mail.receivedTime = message.getReceivedDate().getTime();
				} else if (message.getSentDate() != null) {
					mail.receivedTime = message.getSentDate().getTime();
				}
			} else if (mail.propertyType == MailConstants.PropertyType.OTHER_PROPERTIES) {
				StringBuilder html = new StringBuilder();
				StringBuilder text = new StringBuilder();
				readPart(message, mail, html, text);
				// If any HTML part was found, all plain parts are discarded. Otherwise the plain
				// parts, concatenated in tree order with no separator, are escaped into HTML; two
				// text/plain parts "a" and "b" give "ab".
				mail.htmlContent = html.length() > 0 ? html.toString() : plainToHtml(text.toString());
			}
		} catch (Exception e) {
			throw new FetcherException("Cannot read the " + mail.propertyType + " of the mail", e);
		}
	}

	/**
	 * Recursive dispatch on one MIME part, tested in this order. Multipart containers recurse into
	 * each child. An embedded message not marked as an attachment is read as part of this body. A
	 * part marked as an attachment, or any named non-image part, becomes an attachment. An image
	 * with a Content-ID becomes inline, and one without becomes an attachment. HTML and plain
	 * leaves feed their buffers, and any other leaf type is dropped. The order matters: with the
	 * attachment test below the text tests, a named text/plain file would end up in the body.
	 */
	private void readPart(Part part, IncomingMail mail, StringBuilder html, StringBuilder text) throws Exception {
		String disposition = part.getDisposition();
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				readPart(bp, mail, html, text);
			}
		} else if (part.isMimeType("message/rfc822") && !Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
			readPart((Part) part.getContent(), mail, html, text);
		} else if (Part.ATTACHMENT.equalsIgnoreCase(disposition) || (part.getFileName() != null && !part.isMimeType("image/*"))) {
			mail.addAttachment(fileName(part), stream(part), false);
		} else if (part.isMimeType("image/*")) {
			String[] cids = part.getHeader("Content-ID");
			String fileName = fileName(part);
			if (cids != null && cids.length > 0) {
				// Only the first Content-ID is used, stripped of angle brackets and prefixed with
				// cid:, the form an HTML src refers to; <logo@x> gives cid:logo@x.
				String cid = "cid:" + cids[0].replaceAll("[<>]", "");
				mail.inlineCidVsFileNameMap.put(cid, fileName);
				mail.inlineFileNameVsStreamMap.put(fileName, stream(part));
			} else {
				mail.addAttachment(fileName, stream(part), false);
			}
		} else if (part.isMimeType("text/html")) {
			html.append(part.getContent());
		} else if (part.isMimeType("text/plain")) {
			text.append(part.getContent());
		}
	}

	/**
	 * Uses the part's file name, else its Content-ID without angle brackets, else "attachment".
	 * MIME encoded words in the result are decoded by MimeUtility.decodeText.
	 */
	private static String fileName(Part part) throws Exception {
		String name = part.getFileName();
		if (name == null) {
			String[] cids = part.getHeader("Content-ID");
			name = cids != null && cids.length > 0 ? cids[0].replaceAll("[<>]", "") : "attachment";
		}
		return MimeUtility.decodeText(name);
	}

	/**
	 * Reads the whole part into memory and closes the source stream, so the returned stream does
	 * not depend on the message's connection any more.
	 */
	private static BufferedInputStream stream(Part part) throws Exception {
		try (InputStream in = part.getInputStream()) {
			return new BufferedInputStream(new ByteArrayInputStream(in.readAllBytes()));
		}
	}

	/**
	 * Joins all values of the header with spaces and trims the result; it returns null when the
	 * header is absent.
	 */
	private static String header(Message message, String name) throws Exception {
		String[] values = message.getHeader(name);
		return values == null || values.length == 0 ? null : String.join(" ", values).trim();
	}

	/**
	 * Comma-joins the addresses, using the bare address of an InternetAddress and toString for any
	 * other type; it returns null for a null or empty array.
	 */
	static String join(Address[] addresses) {
		if (addresses == null || addresses.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Address a : addresses) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(a instanceof InternetAddress ? ((InternetAddress) a).getAddress() : a.toString());
		}
		return sb.toString();
	}

	/**
	 * Escapes the ampersand first, so an existing &lt; in the text becomes &amp;lt; and shows
	 * literally. It then turns each CRLF or LF into <br>, so "a<b\r\nc" gives "a&lt;b<br>c". A
	 * null text throws NullPointerException.
	 */
	static String plainToHtml(String text) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		logger.log(Level.FINE, "Plain text mail body turned into HTML");
		return escaped.replace("\r\n", "\n").replace("\n", "<br>");
	}
}
