/*
 * Reads task status definitions and turns them into JSON for the API. The single instance holds no
 * state, and every call queries TaskStatusDefinition through DataAccessUtil, so table changes show
 * on the next call.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task statuses (table TaskStatusDefinition: STATUSID, STATUSNAME, INTERNALNAME, ISCOMPLETED).
 */
public class StatusUtil {

    private static final StatusUtil INSTANCE = new StatusUtil();
    private static final String TABLE = "TaskStatusDefinition";

    private StatusUtil() {
    }

    public static StatusUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Shapes a row into the {id, name, internal_name} form the API returns, with the column values
     * as stored.
     */
    private static JSONObject toJSON(Row row) {
        return new JSONObject().put("id", row.get("STATUSID")).put("name", row.get("STATUSNAME")).put("internal_name", row.get("INTERNALNAME"));
    }

    /** The status with that internal name as {id, name, internal_name}, or null. */
    public JSONObject getStatusWithInternalName(String internalName) throws Exception {
        // When several statuses share the internal name, only the first matching row is used.
        Row row = DataAccessUtil.getInstance().getFirstRow(TABLE, DataAccessUtil.eq(TABLE, "INTERNALNAME", internalName));
        return row == null ? null : toJSON(row);
    }

    /** Ids of the completed statuses; the one named Cancelled is left out when excludeCancelled. */
    public JSONArray getCompletedStatusIDs(boolean excludeCancelled) throws Exception {
        JSONArray ids = new JSONArray();
        List<Row> rows = DataAccessUtil.rows(DataAccessUtil.getInstance().get(TABLE, DataAccessUtil.eq(TABLE, "ISCOMPLETED", Boolean.TRUE)), TABLE);
        for (Row row : rows) {
            // With excludeCancelled set, a completed status whose internal name is exactly
            // "Cancelled" is skipped; e.g. completed rows Closed, Resolved and Cancelled give
            // three ids, or two when excluding.
            if (!(excludeCancelled && "Cancelled".equals(row.get("INTERNALNAME")))) {
                ids.put(row.get("STATUSID"));
            }
        }
        return ids;
    }
}
