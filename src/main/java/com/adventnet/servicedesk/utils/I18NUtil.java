/*
 * Gives the table of languages the server offers and turns field names into display names for the
 * current user. Display names come from that user's SDResourceBundle when it has the key, else
 * from the field name itself split into capitalised words.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/** Language data and display names of fields. */
public class I18NUtil {
    private static final I18NUtil INSTANCE = new I18NUtil();

    public static I18NUtil getInstance() {
        return INSTANCE;
    }

    /** The languages the server offers (LanguageDetails table). */
    public DataObject getLanguageDetailsDO() throws DataAccessException {
        // A null criterion reads every row of the table.
        return DataAccessUtil.getInstance().get("LanguageDetails", (Criteria) null);
    }

    /**
     * The display name of an entity's field: the text of key "entity.field" when the bundle has one,
     * else the field's name in words ("due_by_time" gives "Due By Time").
     */
    public static String getI18NFieldName(String entityName, String fieldName) {
        // A fresh bundle for the current user on every call, so a change of the thread's user
        // shows at once.
        SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String key = entityName + "." + fieldName;
        // SDResourceBundle.containsKey reports only keys that really have text, so a missing key
        // falls through to the built name instead of returning the key itself.
        if (bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        StringBuilder sb = new StringBuilder();
        // Splits on underscores and dots and skips empty pieces, e.g. "udf_char1" gives "Udf
        // Char1" and "due__by" gives "Due By"; the rest of each word keeps its case.
        for (String word : fieldName.split("[_.]")) {
            if (!word.isEmpty()) {
                sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return sb.toString();
    }
}
