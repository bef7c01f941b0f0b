/*
 * Text helpers: a numeric test, masking of secrets, joining of lists, and HTML handling with
 * Jsoup. The HTML helpers give plain text cut to a length, clean markup against a relaxed
 * allow-list, and strip Microsoft comment blocks. None keep state, so the shared instance and new
 * instances behave the same.
 */
package com.adventnet.servicedesk.common;

import java.util.List;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/** String helpers: HTML cleaning and trimming, masking, joining. */
public class StringUtil {
    private static final StringUtil INSTANCE = new StringUtil();

    public StringUtil() {
    }

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the text is a whole number (an optional minus sign and digits). */
    public static boolean isNumeric(String text) {
        // matches needs the whole text to fit, so "12a", "+5" and "" all fail.
        return text != null && text.matches("-?\\d+");
    }

    /** Hides a secret but its last four characters: "sk-abcdef1234" gives "*********1234". */
    public static String maskString(String text) {
        if (text == null) {
            return null;
        }
        // At most half the text shows, so short texts stay mostly hidden: "abc" keeps 1 and gives
        // "**c", and "" gives "".
        int keep = Math.min(4, text.length() / 2);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length() - keep; i++) {
            sb.append('*');
        }
        return sb.append(text.substring(text.length() - keep)).toString();
    }

    /** The items joined with ", ". */
    public String makeString(List<?> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                // A null or empty list gives ""; a null item is written as "null".
                sb.append(sb.length() > 0 ? ", " : "").append(item);
            }
        }
        return sb.toString();
    }

    /** The text of the HTML, cut to at most maxLength characters (ending in "..." when cut). */
    public String getUnHTMLTrimmedString(String html, int maxLength) {
        if (html == null) {
            return "";
        }
        String text = Jsoup.parse(html).text();
        // The "..." counts toward maxLength: 10 characters with maxLength 8 give the first 5 plus
        // "...", and a maxLength below 3 gives just "...".
        return text.length() <= maxLength ? text : text.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /** The HTML with scripts, event handlers and other unsafe markup removed. */
    public String getCleanHTML(String html) {
        // preserveRelativeLinks keeps relative href and src values, which the clean would
        // otherwise drop.
        return html == null ? null : Jsoup.clean(html, Safelist.relaxed().preserveRelativeLinks(true));
    }

    /** The HTML without the comments and conditional blocks that Microsoft editors add. */
    public String removeMSHtmlComment(String html) {
        if (html == null) {
            return null;
        }
        // Conditional blocks go first and are removed whole, with what they enclose; (?s) lets "."
        // cross line breaks, and the lazy ".*?" stops at the nearest end marker.
        return html.replaceAll("(?s)<!--\\[if.*?<!\\[endif\\]-->", "").replaceAll("(?s)<!--.*?-->", "");
    }
}
