/*
 * Reads archived requests and their mail conversations from the Arc_ tables. Access checks go to
 * WorkOrderUtil with the archive tables in place of the live ones. The conversation lookup joins
 * one notification to every request it is linked to and, for a requester's view, drops requests
 * the current user may not see. The recipient lookup copies address columns of an archived
 * notification into a table the caller supplies.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Archived requests: Arc_WorkOrder (WORKORDERID, REQUESTERID, SITEID), Arc_WorkOrderStates
 * (WORKORDERID, OWNERID, QUEUEID), Arc_Notification (NOTIFICATIONID, NOTIFICATIONTYPE, SENDERID,
 * TOADDRESS, CCADDRESS), Arc_Notify_WorkOrder (NOTIFICATIONID, WORKORDERID).
 */
public class SDArchiveWOUtil {
    private static final SDArchiveWOUtil INSTANCE = new SDArchiveWOUtil();

    public static SDArchiveWOUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the current user may see the archived request (same rules as a live one). */
    public boolean checkUserAccessPersmission(Long workOrderId) throws DataAccessException {
        // Passing the archive table names makes the same check used for live requests run against
        // archived data.
        return WorkOrderUtil.getInstance().checkAccess("Arc_WorkOrder", "Arc_WorkOrderStates", workOrderId);
    }

    /**
     * The conversation notification with this id, with its request, as a list of details (empty when
     * there is none or, with requesterView, when the current user may not see the request).
     */
    public ArrayList getRequestConversationDetails(String notificationId, boolean requesterView) throws DataAccessException {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_Notification"));
        // Joins on NOTIFICATIONID so that each Arc_Notify_WorkOrder row names one request the
        // notification belongs to.
        sq.addJoin(new Join("Arc_Notification", "Arc_Notify_WorkOrder", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2));
        sq.addSelectColumn(Column.getColumn("Arc_Notification", "*"));
        sq.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
        // Long.valueOf throws NumberFormatException for a non-numeric id, before any query runs.
        sq.setCriteria(new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONID"), Long.valueOf(notificationId), 0));
        com.adventnet.persistence.DataObject dobj = DataAccessUtil.getInstance().get(sq);
        // Gives one entry per linked request: a notification linked to two requests gives two maps
        // with the same notification columns and different WORKORDERID values, and no link gives
        // an empty list.
        for (Row link : DataAccessUtil.rows(dobj, "Arc_Notify_WorkOrder")) {
            Long woId = (Long) link.get("WORKORDERID");
            if (requesterView && !checkUserAccessPersmission(woId)) {
                continue;
            }
            // The criteria selects a single NOTIFICATIONID, so the first notification row is the
            // only one fetched.
            Row notification = dobj.getFirstRow("Arc_Notification");
            HashMap<String, Object> details = new HashMap<>();
            for (String col : notification.getColumns()) {
                // Null columns are left out, so callers find a missing key rather than a null
                // value.
                if (notification.get(col) != null) {
                    details.put(col, notification.get(col));
                }
            }
            details.put("WORKORDERID", woId);
            list.add(details);
        }
        return list;
    }

    /** Puts TOADDRESS and CCADDRESS of an archived notification (those that are set) into the table. */
    public Hashtable getArcRecipientDetails(Hashtable details, Long notificationId) throws DataAccessException {
        // Only the first matching row is used; when there is none, the table comes back unchanged.
        Row row = DataAccessUtil.getInstance().getFirstRow("Arc_Notification", DataAccessUtil.eq("Arc_Notification", "NOTIFICATIONID", notificationId));
        if (row != null) {
            for (String col : new String[] {"TOADDRESS", "CCADDRESS"}) {
                // A null address is skipped, so any value the table already holds under that key
                // stays.
                if (row.get(col) != null) {
                    details.put(col, row.get(col));
                }
            }
        }
        return details;
    }
}
