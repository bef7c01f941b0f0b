/*
 * Routes an incoming mail to the release it replies to. ModuleMailSupport.entityId finds an
 * existing release and the inherited addMailToEntity stores the mail; any other mail is passed on
 * to the default handler.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a reply to a release mail: the release comes from the title tag, else from the
 * notification the mail answers, and the mail is recorded as its incoming notification.
 * Without an existing release the mail goes to the default handler.
 */
public class ReleaseMailHandler extends DefaultMailHandler {

	private static final Logger logger = Logger.getLogger(ReleaseMailHandler.class.getName());
	private static final ReleaseMailHandler INSTANCE = new ReleaseMailHandler();

	private ReleaseMailHandler() {
	}

	public static ReleaseMailHandler getInstance() {
		return INSTANCE;
	}

	@Override
	public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
		// Set before the lookup and left as "Release" even when the mail falls through to the
		// default handler.
		incomingMail.module = "Release";
		try {
			Long releaseId = ModuleMailSupport.entityId(incomingMail, "Release", "ReleaseDetails", "RELEASEID");
			if (releaseId != null) {
				addMailToEntity(incomingMail, "Release", releaseId, "RLS_INCOMING", "sdp.attachment.strip.notify.releaseid");
				logger.log(Level.INFO, "Mail added to release {0}", releaseId);
				return;
			}
		} catch (Exception e) {
			throw new FetcherException("Cannot add the mail to its release", e);
		}
		// Outside the try, so a FetcherException from the default handler reaches the caller
		// unwrapped.
		DefaultMailHandler.getInstance().handleMailObject(incomingMail);
	}
}
