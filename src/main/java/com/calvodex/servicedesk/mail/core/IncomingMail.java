/*
 * Holds one fetched mail while it passes through loading and the module handlers. The message
 * object is fixed at construction. The load passes fill the addresses and headers through the
 * setters and the public fields directly. addAttachment and addInlineImage collect attachment and
 * inline image streams, and getJSONObject turns the result into the JSON kept with a notification.
 * The class holds the streams without reading or closing them.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mailutils.MailConstants;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One fetched mail: the raw message (a jakarta.mail Message, an EWS EmailMessage or a Graph
 * Message) and the properties the load passes read from it, plus what the module handlers learn.
 */
public class IncomingMail {

	private static final Logger logger = Logger.getLogger(IncomingMail.class.getName());

	/**
	 * Kept as Object because it can be any of the three message types; callers cast it to the type
	 * they fetched.
	 */
	private final Object message;
	private String fromAddress, senderName, toAddress, ccAddress, bccAddress, replyAddress;
	private String messageId, inReplyTo, referencesHeader;

	public String subject;
	public String htmlContent;
	public String xPriority;
	public Long userId;
	public String module;
	public Long moduleId;
	public String notificationType;
	public Long notificationIdForReplyId, notificationIdForMessageId, notificationIdForReferenceId;
	/** Notification rows of the mails this one replies to; read by the module handlers. */
	public DataObject notificationDO;
	public boolean canCheckReferencesAgainstParentEntity = true;
	public String parentModuleForApproval;
	/**
	 * hasAttachments is set by addAttachment; hasInline, isBccMail and isBouncedMail are set only
	 * from outside this class.
	 */
	public boolean hasAttachments, hasInline, isBccMail, isBouncedMail;
	public MailConstants.PropertyType propertyType;
	public Long receivedTime;
	/** Inline images: content id ("cid:...") to file name, and file name to content. */
	public LinkedHashMap<String, String> inlineCidVsFileNameMap = new LinkedHashMap<>();
	/**
	 * LinkedHashMap keeps images in the order they were added, which is the order getJSONObject
	 * lists them.
	 */
	public LinkedHashMap<String, BufferedInputStream> inlineFileNameVsStreamMap = new LinkedHashMap<>();
	public HashMap<String, String> inlineFileNameVsContentType = new HashMap<>();
	/** Attachments: each entry holds "name", "stream" and "inline" (moved from inline images). */
	public List<HashMap<String, Object>> attachmentList = new ArrayList<>();
	/** Data of the entities this mail was added to, for the attachment-stripped notice. */
	public HashMap<String, Object> avScanDetails = new HashMap<>();

	public IncomingMail(Object message) {
		this.message = message;
	}

	public Object getMessage() { return message; }
	public String getFromAddress() { return fromAddress; }
	public void setFromAddress(String v) { fromAddress = v; }
	public String getSenderName() { return senderName; }
	public void setSenderName(String v) { senderName = v; }
	public String getToAddress() { return toAddress; }
	public void setToAddress(String v) { toAddress = v; }
	public String getCcAddress() { return ccAddress; }
	public void setCcAddress(String v) { ccAddress = v; }
	public String getBccAddress() { return bccAddress; }
	public void setBccAddress(String v) { bccAddress = v; }
	public String getReplyAddress() { return replyAddress; }
	public void setReplyAddress(String v) { replyAddress = v; }
	public String getMessageId() { return messageId; }
	public void setMessageId(String v) { messageId = v; }
	public String getInReplyTo() { return inReplyTo; }
	public void setInReplyTo(String v) { inReplyTo = v; }
	public String getReferencesHeader() { return referencesHeader; }
	public void setReferencesHeader(String v) { referencesHeader = v; }

	/**
	 * Every call adds an entry, even for a repeated name, and sets hasAttachments; the inline flag
	 * is stored as a Boolean.
	 */
	public void addAttachment(String fileName, BufferedInputStream stream, boolean isInline) {
		HashMap<String, Object> att = new HashMap<>();
		att.put("name", fileName);
		att.put("stream", stream);
		att.put("inline", isInline);
		attachmentList.add(att);
		hasAttachments = true;
	}

	/** Adds an inline image under content id cid; its file name is "Image" + name. */
	public void addInlineImage(String name, String cid, BufferedInputStream stream, String contentType) {
		// The extension comes from the content type: name "1" with "image/png" gives "Image1.png".
		// With no content type the file is "Image1" and no type entry is made. The same name and
		// type give the same file name, so a later image replaces the earlier stream, and a
		// repeated cid is pointed at the new file.
		String fileName = "Image" + name + extensionOf(contentType);
		inlineCidVsFileNameMap.put(cid, fileName);
		inlineFileNameVsStreamMap.put(fileName, stream);
		if (contentType != null) {
			inlineFileNameVsContentType.put(fileName, contentType);
		}
	}

	private static String extensionOf(String contentType) {
		if (contentType == null || !contentType.contains("/")) {
			return "";
		}
		// Takes the subtype, lowercased, up to any parameters: "image/PNG; name=a" gives ".png". A
		// type without a slash gives no extension.
		String sub = contentType.substring(contentType.indexOf('/') + 1).toLowerCase();
		int semi = sub.indexOf(';');
		return "." + (semi >= 0 ? sub.substring(0, semi) : sub).trim();
	}

	/** The mail as stored with a notification; keys are those the module handlers read. */
	public JSONObject getJSONObject() {
		// org.json drops a key whose value is put as null, so unset object properties are absent
		// rather than null.
		JSONObject json = new JSONObject();
		json.put("from_address", fromAddress);
		json.put("sender_name", senderName);
		json.put("to_address", toAddress);
		json.put("cc_address", ccAddress);
		json.put("bcc_address", bccAddress);
		json.put("reply_address", replyAddress);
		json.put("subject", subject);
		json.put("description", htmlContent);
		json.put("message_id", messageId);
		json.put("in_reply_to", inReplyTo);
		json.put("references", referencesHeader);
		json.put("x_priority", xPriority);
		json.put("user_id", userId);
		json.put("module", module);
		json.put("module_id", moduleId);
		json.put("notification_type", notificationType);
		json.put("notificationid_for_replyid", notificationIdForReplyId);
		json.put("notificationid_for_messageid", notificationIdForMessageId);
		json.put("notificationid_for_referenceid", notificationIdForReferenceId);
		json.put("is_bcc_mail", isBccMail);
		json.put("is_bounced_mail", isBouncedMail);
		json.put("received_time", receivedTime);
		// Only attachment names go into the JSON; the streams stay in attachmentList.
		JSONArray atts = new JSONArray();
		for (HashMap<String, Object> att : attachmentList) {
			atts.put(att.get("name"));
		}
		json.put("attachments", atts);
		// Inline images are listed by file name, in the order they were added.
		json.put("inline_images", new JSONArray(inlineCidVsFileNameMap.values()));
		return json;
	}

	public void printDebugProperties() {
		// Logs at INFO; the inline entry shows the content ids, not the file names.
		logger.log(Level.INFO, "Mail properties: from={0}, sender={1}, to={2}, cc={3}, bcc={4}, reply={5}, subject={6}, messageId={7}, inReplyTo={8}, references={9}, attachments={10}, inline={11}",
				new Object[]{fromAddress, senderName, toAddress, ccAddress, bccAddress, replyAddress, subject, messageId, inReplyTo, referencesHeader, attachmentList.size(), inlineCidVsFileNameMap.keySet()});
	}
}
