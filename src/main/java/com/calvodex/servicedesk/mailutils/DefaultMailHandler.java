/*
 * handleMailObject resolves the sender to a user, or adds them as one, and posts the subject and
 * HTML content to the request add API as that user. It then calls addMailToEntity, which stores
 * the mail as a notification and collects the added entity ids in avScanDetails.
 * MailAPI.sendAttachmentInlineImagesStrippedNotificationMail later reads that data to report
 * oversized files. ApprovalMailHandler falls back to handleMailObject for replies it cannot use.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handles a mail that belongs to no existing entity: it becomes a new request (added through the v3 API) with
 * the sender as requester, and the mail is recorded as the request's incoming notification.
 * Bounced mails are only logged. The other module handlers use addMailToEntity to record a reply.
 */
public class DefaultMailHandler {

	private static final Logger logger = Logger.getLogger(DefaultMailHandler.class.getName());
	private static final DefaultMailHandler INSTANCE = new DefaultMailHandler();

	protected DefaultMailHandler() {
	}

	public static DefaultMailHandler getInstance() {
		return INSTANCE;
	}

	public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
		// A bounced mail returns before any user lookup or API call, so no requester or request is
		// ever created from it.
		if (incomingMail.isBouncedMail) {
			logger.log(Level.INFO, "Bounced mail from {0} is not turned into a request", incomingMail.getFromAddress());
			return;
		}
		try {
			if (incomingMail.userId == null) {
				// A userId set earlier is reused; otherwise the sender is looked up or, when the
				// setting allows it, added. The id can still be null, in which case no requester
				// is sent and the API is called with a null user.
				incomingMail.userId = MailAPI.getInstance().getAddedUserID(incomingMail.getFromAddress(), incomingMail.getToAddress(), incomingMail.getSenderName());
			}
			// The request is added through the v3 API as the sender, so its defaults, business rules and
			// listeners apply as to any other new request.
			JSONObject request = new JSONObject().put("subject", incomingMail.subject).put("description", incomingMail.htmlContent);
			if (incomingMail.userId != null) {
				request.put("requester", new JSONObject().put("id", incomingMail.userId));
			}
			APIRequest added = SDPAPIUtil.invokeAddAPI("request", null, new JSONObject().put("request", request), incomingMail.userId, true, false, true, false, null, false, false);
			// The request counts as added only when no failure is reported and an entityId is
			// returned; either problem raises a FetcherException, which the catch below wraps
			// again.
			Message failure = added.er == null ? null : added.er.getFirstFailure();
			Long woId = added.entityId;
			if (failure != null || woId == null) {
				throw new FetcherException("The request was not added: " + (failure == null ? "no id" : failure.getMessage()));
			}
			// module is set here and moduleId inside addMailToEntity, so both are set only after
			// the request exists.
			incomingMail.module = "Request";
			addMailToEntity(incomingMail, "Request", woId, "REQ_INCOMING", "sdp.attachment.strip.notify.requestid");
			logger.log(Level.INFO, "Request {0} created from the mail of {1}", new Object[]{woId, incomingMail.getFromAddress()});
		} catch (Exception e) {
			throw new FetcherException("Cannot create a request from the mail", e);
		}
	}

	/** Records the mail as a notification of the entity and notes the entity for the stripped-files notice. */
	protected Long addMailToEntity(IncomingMail incomingMail, String module, Long entityId, String notificationType, String i18nKey) throws Exception {
		// The notification is stored first, from the mail's JSON; moduleId is set only after that
		// call returns.
		Long notificationId = NotificationFactory.getInstance().persistMailNotificationJSON(incomingMail.getJSONObject(), notificationType, module, entityId);
		incomingMail.moduleId = entityId;
		// avScanDetails keeps one list of added entities per mail. module and its i18n key are
		// written only on the first call, so an entity added later under another module is listed
		// under the first module's key.
		ArrayList<HashMap<String, Long>> data = (ArrayList<HashMap<String, Long>>) incomingMail.avScanDetails.get("addedEntityData");
		if (data == null) {
			data = new ArrayList<>(1);
			incomingMail.avScanDetails.put("addedEntityData", data);
			incomingMail.avScanDetails.put("module", module);
			incomingMail.avScanDetails.put("moduleI18nKey", i18nKey);
		}
		HashMap<String, Long> added = new HashMap<>(1);
		// Each entry is keyed by the lower-cased module plus "Id"; Request and 12 give
		// {requestId=12}.
		added.put(module.toLowerCase() + "Id", entityId);
		data.add(added);
		return notificationId;
	}
}
