/*
 * Holds shared values of the mail layer: the enum picks which half of a fetched message a load
 * pass reads, and the strings are a placeholder address and SMTP property keys.
 */
package com.calvodex.servicedesk.mailutils;

/** Constants of the mail fetching and sending layer. */
public final class MailConstants {

	/** Which set of properties a load pass reads from a fetched message. */
	public enum PropertyType {
		/** Addresses, subject and threading headers. */
		BASIC_PROPERTIES,
		/** Body, attachments and inline images. */
		OTHER_PROPERTIES
	}

	public static final String NOT_PROVIDED = "Not Provided";
	public static final String SMTP_HOST_SETTING = "mail.smtp.host";
	public static final String SMTP_PORT_SETTING = "mail.smtp.port";

	private MailConstants() {
	}
}
