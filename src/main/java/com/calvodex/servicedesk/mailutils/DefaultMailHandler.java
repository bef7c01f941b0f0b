package com.calvodex.servicedesk.mailutils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a mail that belongs to no existing entity: it becomes a new request (WorkOrder row) with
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
		if (incomingMail.isBouncedMail) {
			logger.log(Level.INFO, "Bounced mail from {0} is not turned into a request", incomingMail.getFromAddress());
			return;
		}
		try {
			if (incomingMail.userId == null) {
				incomingMail.userId = MailAPI.getInstance().getAddedUserID(incomingMail.getFromAddress(), incomingMail.getToAddress(), incomingMail.getSenderName());
			}
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Row wo = new Row("WorkOrder");
			wo.set("WORKORDERID", null);
			wo.set("TITLE", incomingMail.subject);
			wo.set("DESCRIPTION", incomingMail.htmlContent);
			wo.set("REQUESTERID", incomingMail.userId);
			wo.set("CREATEDBYID", incomingMail.userId);
			wo.set("CREATEDTIME", incomingMail.receivedTime != null ? incomingMail.receivedTime : System.currentTimeMillis());
			wo.set("MODE", "E-Mail");
			wo.set("ISPARENT", Boolean.TRUE);
			dobj.addRow(wo);
			DataAccessUtil.getInstance().add(dobj);
			Long woId = (Long) wo.get("WORKORDERID");
			incomingMail.module = "Request";
			addMailToEntity(incomingMail, "Request", woId, "REQ_INCOMING", "sdp.attachment.strip.notify.requestid");
			logger.log(Level.INFO, "Request {0} created from the mail of {1}", new Object[]{woId, incomingMail.getFromAddress()});
		} catch (Exception e) {
			throw new FetcherException("Cannot create a request from the mail", e);
		}
	}

	/** Records the mail as a notification of the entity and notes the entity for the stripped-files notice. */
	protected Long addMailToEntity(IncomingMail incomingMail, String module, Long entityId, String notificationType, String i18nKey) throws Exception {
		Long notificationId = NotificationFactory.getInstance().persistMailNotificationJSON(incomingMail.getJSONObject(), notificationType, module, entityId);
		incomingMail.moduleId = entityId;
		ArrayList<HashMap<String, Long>> data = (ArrayList<HashMap<String, Long>>) incomingMail.avScanDetails.get("addedEntityData");
		if (data == null) {
			data = new ArrayList<>(1);
			incomingMail.avScanDetails.put("addedEntityData", data);
			incomingMail.avScanDetails.put("module", module);
			incomingMail.avScanDetails.put("moduleI18nKey", i18nKey);
		}
		HashMap<String, Long> added = new HashMap<>(1);
		added.put(module.toLowerCase() + "Id", entityId);
		data.add(added);
		return notificationId;
	}
}
