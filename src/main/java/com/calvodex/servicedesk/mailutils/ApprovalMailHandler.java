/*
 * handleMailObject does all its checks before it writes anything. It finds the approval row, reads
 * the decision from the reply's own text without the quoted parts, and matches the sender's user
 * id against APPROVERID. Only after every check passes does it update the approval through the v3
 * API, tag the mail with module and moduleId, and call sendApprovalAcknowledgement. That method
 * can also be called on its own with a JSON object holding the same keys. After the checks,
 * failures end in a FetcherException instead of the fallback to DefaultMailHandler.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handles a reply to an approval mail: the approval (ApprovalDetails) comes from the title tag
 * "[Approval ID :##n##]" or the Notify_Approval row of the answered notification; the first words
 * of the reply ("approve"/"approved"/"yes" or "reject"/"rejected"/"deny"/"no") set its status when
 * the sender is its approver. Other replies go to the default handler. Also sends the
 * acknowledgement of an approval action taken from a mail.
 */
public class ApprovalMailHandler {

	private static final Logger logger = Logger.getLogger(ApprovalMailHandler.class.getName());
	private static final ApprovalMailHandler INSTANCE = new ApprovalMailHandler();

	private ApprovalMailHandler() {
	}

	public static ApprovalMailHandler getInstance() {
		return INSTANCE;
	}

	public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
		try {
			// The title tag wins. The notification matched from the threading headers is used only
			// when the title has no Approval tag and notificationDO holds a Notify_Approval row;
			// MailAPI.getNotificationId fills notificationDO, so it must run first for a reply
			// matched only by its headers.
			Long approvalId = MailAPI.getInstance().getParentIdFromTitle(incomingMail.subject, "Approval");
			if (approvalId == null && incomingMail.notificationDO != null && incomingMail.notificationDO.containsTable("Notify_Approval")) {
				approvalId = (Long) incomingMail.notificationDO.getFirstValue("Notify_Approval", "APPROVALID");
			}
			Row approval = approvalId == null ? null : DataAccessUtil.getInstance().getFirstRow("ApprovalDetails", DataAccessUtil.eq("ApprovalDetails", "APPROVALID", approvalId));
			// The decision is read after quoted earlier mails are removed, so the words of the
			// quoted approval notification do not count.
			Boolean action = readAction(MailAPI.getInstance().getCurrentMailContentFromBlockquote(incomingMail.htmlContent));
			Long sender = ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress());
			// Any of four cases sends the mail to the default handler: no approval row, no
			// recognised first word, an unknown sender, or a sender who is not the approver.
			// Long.equals matches only when the stored APPROVERID is also a Long.
			if (approval == null || action == null || sender == null || !sender.equals(approval.get("APPROVERID"))) {
				logger.log(Level.INFO, "Mail is no valid approval reply (approval {0}, action {1}); handled as a new mail", new Object[]{approvalId, action});
				DefaultMailHandler.getInstance().handleMailObject(incomingMail);
				return;
			}
			// recorded through the API as the approver (checked above), which takes a change's workflow on
			JSONObject input = new JSONObject().put("status", ApprovalUtil.getApprStatusId(action ? "Approved" : "Denied"))
					.put("action_date", System.currentTimeMillis()).put("comments", incomingMail.subject);
			// An unsuccessful call raises a FetcherException, which the first catch rethrows
			// unchanged, so no acknowledgement is sent.
			APIRequest update = SDPAPIUtil.invokeUpdateAPI("approval", approvalId, null, input, sender, true, false, true, false, null, false, false);
			if (!SDPAPIUtil.isAPICallSuccessfull(update)) {
				throw new FetcherException("Cannot record the approval action on " + approvalId);
			}
			// module and moduleId are set only after the update succeeded, so a failed approval
			// never leaves the mail tagged as Approval.
			incomingMail.module = "Approval";
			incomingMail.moduleId = approvalId;
			JSONObject ack = new JSONObject().put("TO_ADDRESS", incomingMail.getFromAddress()).put("APPROVAL_ID", approvalId)
					.put("ACTION", action ? "Approved" : "Denied").put("SUBJECT", incomingMail.subject).put("MESSAGE_ID", incomingMail.getMessageId());
			sendApprovalAcknowledgement(ack);
		} catch (FetcherException e) {
			throw e;
		} catch (Exception e) {
			throw new FetcherException("Cannot handle the approval reply", e);
		}
	}

	/** TRUE for an approving reply, FALSE for a rejecting one, null when the first word says neither. */
	static Boolean readAction(String text) {
		if (text == null) {
			return null;
		}
		// Lower-cases the trimmed text and keeps what comes before the first run of non-letters,
		// so "Approved, thanks" gives "approved" and "Yes!" gives "yes". Text that starts with a
		// digit or symbol matches no case and gives null, and an accented letter ends the word.
		String first = text.trim().toLowerCase().split("[^a-z]+", 2)[0];
		switch (first) {
			case "approve": case "approved": case "yes":
				return Boolean.TRUE;
			case "reject": case "rejected": case "deny": case "denied": case "no":
				return Boolean.FALSE;
			default:
				return null;
		}
	}

	/**
	 * Mails the approver that the action was recorded. Keys: TO_ADDRESS (else the approver of
	 * APPROVAL_ID), ACTION, APPROVAL_ID, SUBJECT, MESSAGE_ID.
	 */
	public void sendApprovalAcknowledgement(JSONObject data) throws Exception {
		// With a null default, a missing TO_ADDRESS gives null, which starts the lookup of the
		// approver's address below.
		String to = data.optString("TO_ADDRESS", null);
		// has() guards optLong, so a missing APPROVAL_ID stays null instead of becoming 0.
		Long approvalId = data.has("APPROVAL_ID") ? data.optLong("APPROVAL_ID") : null;
		if (to == null && approvalId != null) {
			Row approval = DataAccessUtil.getInstance().getFirstRow("ApprovalDetails", DataAccessUtil.eq("ApprovalDetails", "APPROVALID", approvalId));
			to = approval == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) approval.get("APPROVERID"));
		}
		// If no address is found, only a log entry is written and no mail is sent.
		if (to == null) {
			logger.log(Level.INFO, "No address for the approval acknowledgement of {0}", approvalId);
			return;
		}
		String action = data.optString("ACTION", "recorded");
		String subject = data.optString("SUBJECT", "");
		// The title carries the Approval tag, for example "[Approval ID :##42##]", so
		// getParentIdFromTitle ties a reply to this mail back to the same approval.
		String title = "Your approval action was recorded" + (approvalId != null ? " " + MailAPI.getTitleTag("Approval", approvalId) : "");
		String body = "<p>Your action <b>" + action + "</b> on \"" + subject.replace("<", "&lt;") + "\" has been recorded.</p>";
		// MESSAGE_ID becomes In-Reply-To, so the acknowledgement is threaded under the approver's
		// mail.
		new OutgoingMailBuilder().setToAddress(to).setTitle(title).setDescription(body).setInReplyTo(data.optString("MESSAGE_ID", null))
				.setModule("Approval").setModuleId(approvalId).build().send();
	}
}
