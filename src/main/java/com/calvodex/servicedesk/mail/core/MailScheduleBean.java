/*
 * Immutable holder pairing an IncomingMail with the mailbox and folder names it was fetched from;
 * the three loadProperties methods read only the mail from it, never the two names.
 */
package com.calvodex.servicedesk.mail.core;

/** One scheduled fetch of one mail: the mail being loaded and the mailbox it came from. */
public class MailScheduleBean {

	private final IncomingMail incomingMail;
	private final String mailboxName;
	private final String folderName;

	public MailScheduleBean(IncomingMail incomingMail, String mailboxName, String folderName) {
		this.incomingMail = incomingMail;
		this.mailboxName = mailboxName;
		this.folderName = folderName;
	}

	public IncomingMail getIncomingMail() { return incomingMail; }
	public String getMailboxName() { return mailboxName; }
	public String getFolderName() { return folderName; }
}
