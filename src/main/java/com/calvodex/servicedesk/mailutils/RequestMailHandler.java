/*
 * Routes an incoming mail to the request (work order) it replies to, and holds ModuleMailSupport,
 * the lookup shared with the release handler. entityId first reads an id from the subject through
 * MailAPI, then from the Notify_<module> rows of the notification the mail answers. It then
 * confirms that the id exists in the module's table; a null result sends the mail to the default
 * handler.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a reply to a request mail: the request comes from the title tag, else from the
 * notification the mail answers; the mail is added to it as a conversation. Without an existing
 * request the mail goes to the default handler.
 */
public class RequestMailHandler extends DefaultMailHandler {

	private static final Logger logger = Logger.getLogger(RequestMailHandler.class.getName());
	private static final RequestMailHandler INSTANCE = new RequestMailHandler();

	private RequestMailHandler() {
	}

	public static RequestMailHandler getInstance() {
		return INSTANCE;
	}

	@Override
	public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
		incomingMail.module = "Request";
		Long woId;
		try {
			// Any failure in the lookup or in adding the mail is wrapped in a FetcherException; a
			// missing request is not a failure.
			woId = ModuleMailSupport.entityId(incomingMail, "Request", "WorkOrder", "WORKORDERID");
			if (woId != null) {
				addMailToEntity(incomingMail, "Request", woId, "REQ_REPLY", "sdp.attachment.strip.notify.requestid");
				logger.log(Level.INFO, "Mail added to request {0}", woId);
				return;
			}
		} catch (Exception e) {
			throw new FetcherException("Cannot add the mail to its request", e);
		}
		DefaultMailHandler.getInstance().handleMailObject(incomingMail);
	}
}

/** Finds the entity a reply mail belongs to, for the module mail handlers. */
final class ModuleMailSupport {

	private ModuleMailSupport() {
	}

	/** From the title tag, else from the Notify_<module> row of the answered notification; only an existing entity counts. */
	static Long entityId(IncomingMail mail, String module, String table, String keyColumn) throws Exception {
		Long id = MailAPI.getInstance().getParentIdFromTitle(mail.subject, module);
		String notifyTable = "Notify_" + module;
		if (id == null && mail.notificationDO != null && mail.notificationDO.containsTable(notifyTable)) {
			// The reply notification is tried before the reference one; once an id is found, the
			// later one is skipped.
			for (Long nid : new Long[]{mail.notificationIdForReplyId, mail.notificationIdForReferenceId}) {
				if (nid != null && id == null) {
					Row r = mail.notificationDO.getRow(notifyTable, new Criteria(Column.getColumn(notifyTable, "NOTIFICATIONID"), nid, 0));
					// The id column comes from the module name: "Request" reads REQUESTID and
					// "Release" reads RELEASEID; a missing row leaves the id null.
					id = r == null ? null : (Long) r.get(module.toUpperCase() + "ID");
				}
			}
		}
		if (id == null) {
			return null;
		}
		// An id whose row is gone from the table yields null, whether it came from the title or a
		// notification, so the handler falls back instead of attaching the mail to nothing.
		return DataAccessUtil.getInstance().getFirstRow(table, DataAccessUtil.eq(table, keyColumn, id)) == null ? null : id;
	}
}
