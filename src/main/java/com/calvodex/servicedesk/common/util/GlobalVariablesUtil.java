/*
 * Substitutes each $(name) in a text with the value from valueOf, optionally HTML-encoded and with
 * line breaks turned into <br>.
 */
package com.calvodex.servicedesk.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Replaces global variables written as $(name) in notification texts: current_date,
 * current_time, server_url (setting sdp.server.url) and any setting sdp.global.NAME.
 * Unknown variables stay as written.
 */
public class GlobalVariablesUtil {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\(([A-Za-z0-9_.]+)\\)");

    private GlobalVariablesUtil() {
    }

    /**
     * @param encodeValues HTML-encode the inserted values
     * @param isHtml       the text is HTML: line breaks in values become &lt;br&gt;
     */
    public static String replace(String text, boolean encodeValues, boolean isHtml) {
        // Null passes through, and a text without "$(" is returned unchanged without running the
        // regex.
        if (text == null || text.indexOf("$(") < 0) {
            return text;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = valueOf(m.group(1));
            if (value == null) {
                // quoteReplacement is needed because the kept text contains "$", which
                // appendReplacement would otherwise read as a group reference; e.g. "$(x)" with
                // sdp.global.x unset stays "$(x)".
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                continue;
            }
            if (encodeValues) {
                // Encoding runs before the <br> conversion, so the inserted <br> tags are not
                // themselves escaped.
                value = StringEscapeUtils.escapeHtml4(value);
            }
            if (isHtml) {
                // CRLF is folded first so that one Windows line break yields one <br>, not two.
                value = value.replace("\r\n", "\n").replace("\n", "<br>");
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String valueOf(String name) {
        switch (name) {
            case "current_date":
                // A new formatter is made on every call, using the JVM's default locale and time
                // zone.
                return new SimpleDateFormat("dd MMM yyyy").format(new Date());
            case "current_time":
                return new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date());
            case "server_url":
                return System.getProperty("sdp.server.url");
            default:
                return System.getProperty("sdp.global." + name);
        }
    }
}
