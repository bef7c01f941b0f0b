/*
 * Finds report module ids by name, matching either the stored message key or its translated text,
 * and signals a miss with a fixed negative id rather than null.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

/** Report helpers. Report modules: ReportModule (MODULEID, MODULENAME: the message key of its name). */
public class ReportUtil {
    /** The id given for a name no report module has (no module has a negative id). */
    public static final Long NO_MODULE = -1L;
    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The id of the report module named by a message key (isKey) or by its displayed name (the text
     * of the key); NO_MODULE when none has it.
     */
    public Long getModuleIdByName(String name, boolean isKey) throws DataAccessException {
        // Every ReportModule row is read on each call and scanned in the order the store returns
        // them. The first match wins when two modules share a displayed name.
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("ReportModule", (com.adventnet.ds.query.Criteria) null), "ReportModule")) {
            String key = String.valueOf(row.get("MODULENAME"));
            // Names are compared exactly and case-sensitively; for a displayed name, each row's
            // key is first translated through SDResourceBundle.
            if (isKey ? key.equals(name) : SDResourceBundle.getI18nMsg(key).equals(name)) {
                return (Long) row.get("MODULEID");
            }
        }
        return NO_MODULE;
    }
}
