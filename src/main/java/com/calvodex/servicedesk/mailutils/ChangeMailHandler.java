/*
 * Attaches an incoming mail that was classified as "Change" to a change record. handleMailObject
 * resolves or creates the sender's user id. It takes the change id from the subject, or else from
 * the notification the mail replies to, and hands the mail to DefaultMailHandler when neither
 * gives one. Otherwise it persists the mail as a CHG_INCOMING notification on that change and
 * records the change id in the mail's avScanDetails. It then optionally sends bell notifications
 * to technicians gathered from the reply chain, the recipients and the change owner. Database
 * errors during that phase fall back to the default handler; other failures raise
 * FetcherException.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeMailHandler {

	private static Logger logger = Logger.getLogger(ChangeMailHandler.class.getName());
	private static ChangeMailHandler chHandler = new ChangeMailHandler();
	/**
	 * The DefaultMailHandler singleton, cached once in the constructor.
	 */
	private DefaultMailHandler defaultHandler;

	private ChangeMailHandler() {
		defaultHandler = DefaultMailHandler.getInstance();
	}

	public static ChangeMailHandler getInstance() {
		return chHandler;
	}

	public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
		incomingMail.module = "Change"; //No I18N
		String subject = incomingMail.subject;
		String from = incomingMail.getFromAddress();
		String to = incomingMail.getToAddress();
		String senderName = incomingMail.getSenderName();
		String content = incomingMail.htmlContent;

		Long changeId;
		Long userId = incomingMail.userId;
		try {
			if (userId == null) {
				// Runs only when the mail has no user id yet, and a new id is written back to the
				// mail. A null result leaves userId null, and that null is still passed to the
				// bell notification call.
				userId = MailAPI.getInstance().getAddedUserID(from, to, senderName);
				if (userId == null) {
					logger.log(Level.INFO, "New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
				} else {
					logger.log(Level.INFO, "New User Added, user ID: {0}", userId);
					incomingMail.userId = userId;
				}
			}
			changeId = MailAPI.getInstance().getParentIdFromTitle(subject, "Change"); //No I18N
			// The subject lookup wins; the notification lookup runs only when the subject gives
			// null.
			changeId = (changeId != null) ? changeId : getChangeIdFromNotifId(incomingMail);
		} catch (Exception ex) {
			throw new FetcherException("Exception occurred while getting userid / changeid", ex);
		}
		// This runs outside the try and before the branch, so the default handler also gets the
		// rewritten body. A null htmlContent fails here with an unchecked exception rather than a
		// FetcherException.
		incomingMail.htmlContent = replaceNonLoginKey(content);

		if (changeId == null) {
			defaultHandler.handleMailObject(incomingMail);
			return;
		} else {
			JSONObject mailJSON = incomingMail.getJSONObject();
			try {
				NotificationFactory.getInstance().persistMailNotificationJSON(mailJSON, "CHG_INCOMING", "Change", changeId); //No I18N

				// The metadata keys are written only when the list is first created. If an earlier
				// step already created the list, its module keys stay and this change id is simply
				// appended.
				ArrayList<HashMap<String, Long>> data = (ArrayList<HashMap<String, Long>>) incomingMail.avScanDetails.get("addedEntityData"); //No I18N
				if (data == null) {
					data = new ArrayList<>(0);
					incomingMail.avScanDetails.put("addedEntityData", data); //No I18N
					incomingMail.avScanDetails.put("moduleId", "changeId"); //No I18N
					incomingMail.avScanDetails.put("module", "Change"); //No I18N
					incomingMail.avScanDetails.put("moduleI18nKey", "sdp.attachment.strip.notify.changeid"); //No I18N
					incomingMail.avScanDetails.put("notifType", "CHG_REPLY"); //No I18N
					incomingMail.avScanDetails.put("descKey", "sdp.attachment.av.scan.strip.notify.reply.content"); //No I18N
				}
				HashMap<String, Long> addedData = new HashMap<String, Long>(1);
				addedData.put("changeId", changeId); //No I18N
				incomingMail.moduleId = changeId;
				// Each call adds one map of the form {changeId: id}, and moduleId is set to the
				// same change.
				data.add(addedData);

				if (NotificationUtil.getInstance().isNotificationEnabled("Change_Bell_Notification")) {
					ChangeAdminODAPIUtil.getInstance().sendBellNotification(userId, changeId, "change-incomingmail", getUsersToSendBellNotification(mailJSON, changeId)); //No I18N
				}
			} catch (com.adventnet.persistence.DataAccessException e) {
				logger.log(Level.SEVERE, "DataAccessException occurred in Change handleMailObject(): {0}", e.getMessage());
				defaultHandler.handleMailObject(incomingMail);
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "SQLException occurred in Change handleMailObject(): {0}", e.getMessage());
				defaultHandler.handleMailObject(incomingMail);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred in Change handleMailObject(): {0}", e.getMessage());
				throw new FetcherException("Exception occurred in ChangeMailObject", e);
			}
		}
		// Reached only on the change path, including after a database fallback; the early return
		// skips it when no change id was found.
		logger.log(Level.INFO, "handlemailobject called");
	}

	/**
	 * The lazy pattern spans from "KEY=" to the nearest "&". In the replacement, "\\$" is a
	 * literal dollar sign, so "KEY=abc123&x=1" becomes "KEY=$&x=1". Without DOTALL, replaceAll
	 * leaves a key whose "&" lies on a later line unchanged, even though the check above matched
	 * it.
	 */
	private String replaceNonLoginKey(String description) {
		String replacedDescription = description;
		String regex = "KEY=.*?&"; //No I18N
		// (?s) lets the check span line breaks in multi-line descriptions
		if (description.matches("(?s).*" + regex + ".*")) {
			replacedDescription = description.replaceAll(regex, "KEY=\\$&"); //No I18N
		}
		return replacedDescription;
	}

	/**
	 * Looks up the reply-id notification first, then the reference-id one, and returns the first
	 * CHANGEID found. It returns null when the mail has no Notify_Change data or neither id
	 * matches.
	 */
	private java.lang.Long getChangeIdFromNotifId(IncomingMail incomingMail) throws Exception {
		java.lang.Long changeId = null;
		if (incomingMail.notificationDO != null && incomingMail.notificationDO.containsTable("Notify_Change")) { //No I18N
			Criteria replyIdCriteria = new Criteria(Column.getColumn("Notify_Change", "NOTIFICATIONID"), incomingMail.notificationIdForReplyId, 0); //No I18N
			Criteria referenceIdCriteria = new Criteria(Column.getColumn("Notify_Change", "NOTIFICATIONID"), incomingMail.notificationIdForReferenceId, 0); //No I18N

			DataObject dObj = incomingMail.notificationDO.getDataObject("Notify_Change", replyIdCriteria); //No I18N
			if (dObj.containsTable("Notify_Change")) { //No I18N
				changeId = (Long) dObj.getFirstValue("Notify_Change", "CHANGEID"); //No I18N
				return changeId;
			}
			if (incomingMail.notificationIdForReferenceId != null) {
				dObj = incomingMail.notificationDO.getDataObject("Notify_Change", referenceIdCriteria); //No I18N
				if (dObj.containsTable("Notify_Change")) { //No I18N
					changeId = (Long) dObj.getFirstValue("Notify_Change", "CHANGEID"); //No I18N
					return changeId;
				}
			}
		}
		return changeId;
	}

	/**
	 * Gathers the users to notify: the technician who sent the referenced notification,
	 * technicians among the To and Cc addresses, and the change owner. Any exception stops
	 * collecting and returns what was gathered so far; for example, a failed notification lookup
	 * skips every later step.
	 */
	private Set<Long> getUsersToSendBellNotification(JSONObject mailJson, Long changeId) {
		Set<Long> users = new HashSet();
		try {
			String ccAddress = mailJson.optString("cc_address", null);
			String toAddress = mailJson.optString("to_address", null);
			// The has() check turns a missing key into null instead of letting getLong throw.
			Long refNotifId = mailJson.has("notificationid_for_referenceid") ? mailJson.getLong("notificationid_for_referenceid") : null;//No I18N
			if (refNotifId != null) {
				SelectQuery sq = new SelectQueryImpl(Table.getTable("Notification"));
				sq.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID")); //No I18N
				sq.addSelectColumn(Column.getColumn("Notification", "SENDERID")); //No I18N
				sq.setCriteria(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), refNotifId, 0)); //No I18N
				DataObject refNotifDo = DataAccessUtil.getInstance().get(sq);
				Row notifRow = refNotifDo.getRow("Notification");
				Long userId = notifRow.getLong("SENDERID");
				if (userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
					users.add(userId);
				}
			}
			if (toAddress != null && !"Not Provided".equalsIgnoreCase(toAddress)) {
				// The address list is split on commas only, so "a@x, b@y" yields "a@x" and " b@y",
				// with the leading space kept.
				String[] mailIDSplit = toAddress.split(","); //No I18N
				for (String mailId : mailIDSplit) {
					Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
					if (userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
						users.add(userId);
					}
				}
			}
			if (ccAddress != null && !"Not Provided".equalsIgnoreCase(ccAddress)) {
				String[] mailIDSplit = ccAddress.split(","); //No I18N
				for (String mailId : mailIDSplit) {
					Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
					if (userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
						users.add(userId);
					}
				}
			}

			// change owner
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails")); //No I18N
			sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID")); //No I18N
			sq.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID")); //No I18N
			sq.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0)); //No I18N
			DataObject changeDo = DataAccessUtil.getInstance().get(sq);
			Row change = changeDo.getRow("ChangeDetails"); //No I18N
			Long changeOwner = change.getLong("TECHNICIANID"); //No I18N
			// The owner is added without the technician check used for the others. The set removes
			// duplicates, so an owner who is also in Cc appears once.
			if (changeOwner != null) {
				users.add(changeOwner);
			}
		} catch (Exception bellNotifException) {
			bellNotifException.printStackTrace();
		}
		return users;
	}
}
