/*
 * A checked failure of an API operation that keeps a message key apart from the text, so the
 * executor can turn the key into an error status.
 */
package com.calvodex.servicedesk.sdpapi;

/**
 * Failure of a v2-style API operation, carrying the message key of the reason.
 */
public class SDPAPIException extends Exception {

    private final String messageKey;

    public SDPAPIException(String messageKey, String message) {
        super(message);
        this.messageKey = messageKey;
    }

    public SDPAPIException(String messageKey, String message, Throwable cause) {
        super(message, cause);
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
