/*
 * Holds a static check for mail field values that count as absent.
 */
package com.adventnet.servicedesk.common;

/** Helpers for mail handling. */
public class MailUtilities {
    /** Whether a mail field is missing: null, blank, or the text "null". */
    public static boolean isNullOrEmptyString(String value) {
        // Trims before both tests, so "  NULL " counts as missing.
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }
}
