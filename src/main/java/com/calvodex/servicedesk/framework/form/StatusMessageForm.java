/*
 * Holds one status message and renders it. getMessage looks up the key's text with each String
 * parameter itself resolved as a key, then appends each concatenated part, and toJSON wraps the
 * status and that text as "status" and "message". Every lookup falls back to the key itself, so
 * rendering never fails on a missing key.
 */
package com.calvodex.servicedesk.framework.form;

import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A status message for a response: status type (success, error, warning...), message key, the
 * parameters of the message and optional text appended after it.
 */
public class StatusMessageForm {

    private String statusType;
    private String messageKey;
    /**
     * Starts empty, and setParamsList swaps null for an empty list, so getMessage can size its
     * array without a null check.
     */
    private List paramsList = new ArrayList();
    private Object[] concatParams;

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public List getParamsList() {
        return paramsList;
    }

    public void setParamsList(List paramsList) {
        this.paramsList = paramsList == null ? new ArrayList() : paramsList;
    }

    public Object[] getConcatParams() {
        return concatParams;
    }

    public void setConcatParams(Object[] concatParams) {
        this.concatParams = concatParams;
    }

    /** The message text: the key's text with its parameters, then the concatenated parts. */
    public String getMessage() {
        // With no key the text is empty, so toJSON still has a message to report.
        if (messageKey == null) {
            return "";
        }
        Object[] params = new Object[paramsList.size()];
        for (int i = 0; i < params.length; i++) {
            Object p = paramsList.get(i);
            // A String parameter is also taken as a key: params ["some.key", 5] give the text of
            // some.key, or "some.key" itself if it has none, and 5 unchanged.
            params[i] = p instanceof String ? resolve((String) p, null) : p;
        }
        StringBuilder sb = new StringBuilder(resolve(messageKey, params));
        if (concatParams != null) {
            for (Object part : concatParams) {
                sb.append(part instanceof String ? resolve((String) part, null) : String.valueOf(part));
            }
        }
        return sb.toString();
    }

    private static String resolve(String key, Object[] params) {
        try {
            String text = SDResourceBundle.getI18nMsg(key, params);
            // A lookup that throws or returns null yields the key itself as the text.
            return text == null ? key : text;
        } catch (Exception e) {
            return key;
        }
    }

    public JSONObject toJSON() {
        // Without a status type the JSON reports "success".
        return new JSONObject().put("status", statusType == null ? "success" : statusType).put("message", getMessage());
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
