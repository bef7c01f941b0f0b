/*
 * Escapes text for HTML one character at a time through a stateless singleton.
 */
package com.calvodex.servicedesk.security;

/**
 * Encodes text for safe output inside HTML.
 */
public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    private XSSEncoder() {
    }

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    /** Replaces the HTML special characters by entities; null stays null. */
    public String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        // The 16 extra characters leave room for a few entities without regrowing the buffer.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        // For example, a</b> becomes a&lt;&#x2F;b&gt;.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '/': sb.append("&#x2F;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
