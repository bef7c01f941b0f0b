/*
 * Parses HTML with Jsoup for two jobs: the plain text of a description, and collecting the inline
 * media a description points at, keyed by source URL with the media id as value.
 */
package com.calvodex.servicedesk.utils;

import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * HTML helpers for descriptions: plain text, and the inline media an HTML text refers to.
 */
public class HtmlParser {

    private static final HtmlParser INSTANCE = new HtmlParser();

    private HtmlParser() {
    }

    public static HtmlParser getInstance() {
        return INSTANCE;
    }

    /** The visible text of the HTML, whitespace collapsed. */
    public String getPlainTextFromHtml(String html) {
        if (html == null) {
            return null;
        }
        return Jsoup.parse(html).text();
    }

    /**
     * Adds to inlineURLs each image/media source of the content whose last path part is a media
     * id (a number): the key is the URL as written, the value the id.
     */
    public void processInlineMediaUrls(String content, Map<String, String> inlineURLs) {
        if (content == null) {
            return;
        }
        Document doc = Jsoup.parse(content);
        for (Element el : doc.select("img[src], video[src], source[src]")) {
            String src = el.attr("src");
            int slash = src.lastIndexOf('/');
            // Takes the part after the last slash: "/api/media/4521" gives "4521" and is added,
            // while "/img/logo.png" or a src ending in "/" is skipped; only sources found verbatim
            // in the content are kept, and a repeated src keeps one entry.
            String last = slash >= 0 ? src.substring(slash + 1) : src;
            if (!last.isEmpty() && last.chars().allMatch(Character::isDigit) && content.contains(src)) {
                inlineURLs.put(src, last);
            }
        }
    }
}
