/*
 * Works out which module an incoming mail belongs to and dispatches it to that module's handler.
 * handleMailObject first gets notification ids from MailAPI and stores them on the mail for later
 * handlers. It takes the module from the subject, replaces it with "Approval" for approval
 * replies, and falls back to the notification or the References header when the subject gives
 * nothing. Attachments and inline images are uploaded before dispatch, except for approvals whose
 * parent is a purchase request or order. The stripped-content notification is sent after the
 * handler returns.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleHandler {

	private static Logger logger = Logger.getLogger(ModuleHandler.class.getName());
	private static ModuleHandler mHandler = new ModuleHandler();

	private RequestMailHandler reqMailHandler;
	private ChangeMailHandler chMailHandler;
	private ReleaseMailHandler relMailHandler;
	private DefaultMailHandler defMailHandler;
	private ApprovalMailHandler apprMailHandler;
	private MailAPI mailAPI;

	private ModuleHandler() {
		reqMailHandler = RequestMailHandler.getInstance();
		chMailHandler = ChangeMailHandler.getInstance();
		relMailHandler = ReleaseMailHandler.getInstance();
		defMailHandler = DefaultMailHandler.getInstance();
		apprMailHandler = ApprovalMailHandler.getInstance();
		mailAPI = MailAPI.getInstance();
	}

	public static ModuleHandler getInstance() {
		return mHandler;
	}

	public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
		String module, subject, inReplyTo, referencesHeader;
		Long replyId_notifId, messageid_notifId, referenceid_notifId;

		subject = incomingMail.subject;

		inReplyTo = incomingMail.getInReplyTo();
		referencesHeader = incomingMail.getReferencesHeader();

		// The ids are stored on the mail before dispatch; ChangeMailHandler later reads
		// notificationIdForReplyId and notificationIdForReferenceId.
		HashMap notificationIdMap = mailAPI.getNotificationId(incomingMail);
		replyId_notifId = (Long) notificationIdMap.get("replyid_notifId");
		messageid_notifId = (Long) notificationIdMap.get("messageid_notifId");
		referenceid_notifId = (Long) notificationIdMap.get("referenceid_notifId");

		incomingMail.notificationIdForReplyId = replyId_notifId;
		incomingMail.notificationIdForMessageId = messageid_notifId;
		incomingMail.notificationIdForReferenceId = referenceid_notifId;
		incomingMail.notificationType = (String) notificationIdMap.get("notificationtype"); //No I18N

		try {
			module = mailAPI.getModuleFromTitle(subject);
			// An approval reply overrides whatever module the subject gave.
			if(mailAPI.isApprovalEmailReply(incomingMail)){
				module = "Approval";
			}
			logger.log(Level.INFO, "module from title::{0}", module);

			// The header fallback runs only when the subject gave nothing and the mail has
			// In-Reply-To or References. It tries the reply-id notification's module, then the
			// References header if allowed, then the reference-id notification's module. Both
			// notification steps read the same "module" entry.
			if (module == null && (inReplyTo != null || referencesHeader != null)) {

				if (replyId_notifId != null) {
					module = (String) notificationIdMap.get("module");
				}
				logger.log(Level.INFO, "module from replyid::{0}", module);
				if (module == null && referencesHeader != null && incomingMail.canCheckReferencesAgainstParentEntity) {
					module = mailAPI.getModuleFromReferenceHeader(referencesHeader);
				}
				if (module == null && referenceid_notifId != null) {
					module = (String) notificationIdMap.get("module");
				}
				logger.log(Level.INFO, "module from Reference header ::{0}", module);
			}
			incomingMail.module = module;
		} catch (Exception ex) {
			throw new FetcherException("Exception while getting module of the mail", ex);
		}
		logger.log(Level.INFO, "module identified : {0}", module);
		// Uploads are skipped only when parentModuleForApproval is exactly "PurchaseRequest" or
		// "PurchaseOrder".
		if(incomingMail.parentModuleForApproval ==null || (!"PurchaseRequest".equals(incomingMail.parentModuleForApproval) & !"PurchaseOrder".equals(incomingMail.parentModuleForApproval))){
			if (incomingMail.hasAttachments) {
				mailAPI.uploadAttachment(incomingMail);
			}

			if (incomingMail.hasInline) {
				mailAPI.uploadInlineImage(incomingMail);
			}
		}
		// An unknown module, null included, goes to the default handler.
		if ("Request".equals(module)) { //No I18N
			reqMailHandler.handleMailObject(incomingMail);
		} else if ("Change".equals(module)) { //No I18N
			chMailHandler.handleMailObject(incomingMail);
		} else if ("Release".equals(module)) { //No I18N
			relMailHandler.handleMailObject(incomingMail);
		} else if ("Approval".equals(module)) {
			apprMailHandler.handleMailObject(incomingMail);
		}else {
			defMailHandler.handleMailObject(incomingMail);
		}
		// Runs only after the chosen handler returns normally; an exception from the handler skips
		// it.
		mailAPI.sendAttachmentInlineImagesStrippedNotificationMail(incomingMail);
	}
}
