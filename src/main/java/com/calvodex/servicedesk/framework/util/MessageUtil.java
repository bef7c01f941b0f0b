/*
 * Builds StatusMessageForm and SDPAPIException objects through the single instance. Every overload
 * ends in the List form, which copies status, key and parameters into a new form.
 */
package com.calvodex.servicedesk.framework.util;

import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.Arrays;
import java.util.List;

/**
 * Builds status messages and message-keyed exceptions for the v2-style API executors.
 */
public class MessageUtil {

    private static final MessageUtil INSTANCE = new MessageUtil();

    private MessageUtil() {
    }

    public static MessageUtil getInstance() {
        return INSTANCE;
    }

    public StatusMessageForm constructMSGForm(String statusType, String messageKey) {
        return constructMSGForm(statusType, messageKey, (List) null);
    }

    public StatusMessageForm constructMSGForm(String statusType, String messageKey, List params) {
        StatusMessageForm form = new StatusMessageForm();
        form.setStatusType(statusType);
        form.setMessageKey(messageKey);
        form.setParamsList(params);
        return form;
    }

    public StatusMessageForm constructMSGForm(String statusType, String messageKey, Object[] params) {
        // A null array stays null, which the form turns into an empty parameter list. Otherwise
        // the list is a fixed-size view of the array.
        return constructMSGForm(statusType, messageKey, params == null ? null : Arrays.asList(params));
    }

    /** An exception whose message is the text of the key; the caller throws it. */
    public SDPAPIException constructSDException(String messageKey) {
        // The key is both the exception's first argument and, through a "failed" form without
        // parameters, the source of its text.
        return new SDPAPIException(messageKey, constructMSGForm("failed", messageKey).getMessage());
    }
}
