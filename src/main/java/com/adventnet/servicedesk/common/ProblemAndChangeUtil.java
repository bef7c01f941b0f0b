/*
 * Shared helpers for problems and changes. One cleans HTML descriptions with Jsoup; the others
 * build unsaved history rows whose table and id column names come from the module name. The rows
 * are only built here: the caller adds and saves them, giving each diff row the history row's id.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.persistence.Row;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** Helpers shared by problems and changes: history rows and description clean-up. */
public class ProblemAndChangeUtil {
    private static final ProblemAndChangeUtil INSTANCE = new ProblemAndChangeUtil();

    public static ProblemAndChangeUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The description without images that cannot be shown: those with no source, and inline mail
     * images ("cid:" sources) whose attachments are not part of the description.
     */
    public String getModifiedDescription(String description) {
        // Skips parsing when no img tag appears and returns the text unchanged, null included.
        if (description == null || !description.toLowerCase().contains("<img")) {
            return description;
        }
        // The text is parsed as a body fragment, so only the body's inner HTML comes back, not a
        // full document.
        Document doc = Jsoup.parseBodyFragment(description);
        for (Element img : doc.select("img")) {
            String src = img.attr("src").trim();
            // Sources are trimmed and compared in lower case, so a source of " CID:x" is removed
            // too.
            if (src.isEmpty() || src.toLowerCase().startsWith("cid:")) {
                img.remove();
            }
        }
        return doc.body().html();
    }

    /** A new history row (<module>History) of an entity's operation by a user, now. */
    public Row createHistoryRow(Long entityId, Long userId, String operation, String module) {
        Row row = new Row(module + "History");
        // Example: module "Problem" gives table ProblemHistory with id column PROBLEMID.
        row.set(module.toUpperCase() + "ID", entityId);
        row.set("OPERATIONOWNERID", userId);
        row.set("OPERATION", operation);
        row.set("OPERATIONTIME", System.currentTimeMillis());
        return row;
    }

    /** A new history diff row (<module>HistoryDiff) of one column's change. */
    public Row createHistoryDiffRow(Object historyId, String columnName, String previousValue, String currentValue, String module) {
        // Example: module "Change" gives table ChangeHistoryDiff; HISTORYID links the row to its
        // history row.
        Row row = new Row(module + "HistoryDiff");
        row.set("HISTORYID", historyId);
        row.set("COLUMNNAME", columnName);
        row.set("PREV_VALUE", previousValue);
        row.set("CURRENT_VALUE", currentValue);
        return row;
    }
}
