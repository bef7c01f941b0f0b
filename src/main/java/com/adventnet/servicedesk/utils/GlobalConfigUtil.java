/*
 * Looks up a global setting by category and parameter, choosing between the current portal's row
 * and the row shared by all portals. getGlobalConfigRow does the query and the choice; both
 * getGlobalConfigValue overloads build on it, so every caller gets the same portal rule. Callers
 * elsewhere pass the parameter first and the category second, the reverse of getGlobalConfigRow.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.List;

/**
 * Global settings kept in the GlobalConfig table of the store: one row per CATEGORY and PARAMETER
 * (matched ignoring case), the setting in PARAMVALUE. A row may belong to one portal (HELPDESKID);
 * the current portal's row wins over a row for all portals (no HELPDESKID).
 */
public class GlobalConfigUtil {
    static final String TABLE = "GlobalConfig";
    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The row of a setting, or null when it is not set. */
    public Row getGlobalConfigRow(String category, String parameter) throws DataAccessException {
        // Both conditions must hold, so one query returns every portal's row for this setting, and
        // the choice among them happens below in Java.
        Criteria crit = new Criteria(Column.getColumn(TABLE, "CATEGORY"), category, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn(TABLE, "PARAMETER"), parameter, QueryConstants.EQUAL, false));
        List<Row> rows = DataAccessUtil.rows(DataAccessUtil.getInstance().get(TABLE, crit), TABLE);
        // The portal comes from the thread-local state, so the answer depends on which portal the
        // calling thread currently works for; when it is null only shared rows can match.
        Long portal = MDHThreadLocal.getHelpdesk();
        Row common = null;
        for (Row row : rows) {
            Object helpdesk = row.get("HELPDESKID");
            // Comparing as text makes a HELPDESKID stored as another number type still match, e.g.
            // Integer 5 against Long 5 gives "5".equals("5"); a portal row returns at once, even
            // after a shared row was seen.
            if (helpdesk != null && portal != null && String.valueOf(helpdesk).equals(String.valueOf(portal))) {
                return row;
            }
            // Only the first shared row is kept, so with duplicate shared rows the earlier one in
            // the result wins.
            if (helpdesk == null && common == null) {
                common = row;
            }
        }
        // Null when neither a row for this portal nor a shared row exists.
        return common;
    }

    /** The value of a setting, or null when it is not set. */
    public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
        Row row = getGlobalConfigRow(category, parameter);
        Object value = row == null ? null : row.get("PARAMVALUE");
        return value == null ? null : value.toString();
    }

    /** The value of a setting, or the default when it is not set. */
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws DataAccessException {
        // The default replaces only null, so a stored empty string comes back as the empty string.
        String value = getGlobalConfigValue(parameter, category);
        return value == null ? defaultValue : value;
    }
}
