/*
 * Checked exception that the mail loaders, handlers and MailAPI raise, optionally keeping the
 * underlying failure as its cause.
 */
package com.calvodex.servicedesk.mailutils;

/** Raised while fetching or processing an incoming mail. */
public class FetcherException extends Exception {

	public FetcherException(String message) {
		super(message);
	}

	public FetcherException(String message, Throwable cause) {
		super(message, cause);
	}
}
