// Stand-in for the admin-framework common StringUtil: masks secrets (API keys) for display.
package com.calvodex.ads.fw.common.util;

public class StringUtil {

    private static final int VISIBLE = 4;

    private StringUtil() {
    }

    /** Replaces all but the last 4 characters with '*'; strings of 8 characters or fewer are masked whole. */
    public static String maskString(String value) {
        if (value == null) {
            return null;
        }
        int keep = value.length() > 2 * VISIBLE ? VISIBLE : 0;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length() - keep; i++) {
            sb.append('*');
        }
        return sb.append(value, value.length() - keep, value.length()).toString();
    }
}
