/*
 * Reads and writes request (work order) data through the DataAccessUtil singleton: single-column
 * lookups, access checks, lists of related users and owners, history and configuration item
 * inserts, view names and file clean-up under the server home. Most lookups go through
 * getRequestValue, which returns one column of the first matching row. Access checks combine the
 * requester's identity, the technician role and the role scope criteria from HdSelectQueryUtil,
 * with ServiceDeskUtil supplying the current user and roles. No state is kept between calls.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request (work order) helpers. Tables: WorkOrder (WORKORDERID, REQUESTERID, SITEID, TEMPLATEID,
 * ISTRASHED), WorkOrderStates (WORKORDERID, STATUSID, OWNERID), WorkOrder_Queue (WORKORDERID, QUEUEID),
 * WorkOrderSharedUsers (WORKORDERID, USERID), WorkOrderToTaskDetails (WORKORDERID, TASKID),
 * TaskDetails (TASKID, OWNERID), LinkedWorkOrders (WORKORDERID, LINKWORKORDERID), PMApprovers (PMID,
 * USERID, ORGROLEID), WorkOrderHistory (WORKORDERID, OPERATION, OPERATIONOWNERID, OPERATIONTIME),
 * WorkOrderToCI (WORKORDERID, CIID).
 */
public class WorkOrderUtil {
    private static final Logger LOGGER = Logger.getLogger(WorkOrderUtil.class.getName());
    private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();

    public static WorkOrderUtil getInstance() {
        return INSTANCE;
    }

    private static DataAccessUtil da() {
        return DataAccessUtil.getInstance();
    }

    /** A column of the row of table whose idColumn is id, or null. */
    public Object getRequestValue(String table, String column, Long id, String idColumn) throws DataAccessException {
        // When several rows match, the first one returned wins; no row gives null rather than an
        // exception.
        Row row = da().getFirstRow(table, DataAccessUtil.eq(table, idColumn, id));
        return row == null ? null : row.get(column);
    }

    /** The status id of a request, as text, or null. */
    public String getWorkOrderStatus(String workOrderId) throws DataAccessException {
        // Long.valueOf throws NumberFormatException for a null or non-numeric id.
        Object status = getRequestValue("WorkOrderStates", "STATUSID", Long.valueOf(workOrderId), "WORKORDERID");
        return status == null ? null : status.toString();
    }

    public Long getWorkOrderRequesterID(Long workOrderId) throws DataAccessException {
        return (Long) getRequestValue("WorkOrder", "REQUESTERID", workOrderId, "WORKORDERID");
    }

    /** True when the request exists and is not in the trash. */
    public boolean checkTrash(Long workOrderId) throws DataAccessException {
        Row row = da().getFirstRow("WorkOrder", DataAccessUtil.eq("WorkOrder", "WORKORDERID", workOrderId));
        // A null ISTRASHED reads as the text "null", which parses to false, so such a request
        // counts as not trashed; a missing request gives false.
        return row != null && !Boolean.parseBoolean(String.valueOf(row.get("ISTRASHED")));
    }

    /** Adds the current scope of the user's roles (own, group, site requests) to a query on WorkOrder. */
    public void applyRequestScoping(SelectQuery query, Long userId) throws DataAccessException {
        Criteria scope = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", userId, Boolean.TRUE);
        // Without scope criteria the query is left as it is.
        if (scope == null) {
            return;
        }
        String[] id = {"WORKORDERID"};
        // The scope is built over the three tables given to getRestrictionRoleCriteria, so both
        // joined tables must be part of the query before it is added.
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", id, id, 2));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", id, id, 1));
        Criteria crit = query.getCriteria();
        // Criteria already on the query are kept, and the scope is and-ed onto them.
        query.setCriteria(crit == null ? scope : crit.and(scope));
    }

    /** Whether the current user may see the request: its requester, or a technician whose scope covers it. */
    public boolean checkUserAccessPersmission(Long workOrderId) throws DataAccessException {
        return checkAccess("WorkOrder", "WorkOrderStates", workOrderId);
    }

    /** checkUserAccessPersmission on the given request tables (live or archived ones). */
    public boolean checkAccess(String woTable, String statesTable, Long workOrderId) throws DataAccessException {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        Long userId = sd.getUserId();
        Row wo = da().getFirstRow(woTable, DataAccessUtil.eq(woTable, "WORKORDERID", workOrderId));
        // An unknown request or no current user denies access.
        if (wo == null || userId == null) {
            return false;
        }
        // The request's requester and the system user pass without any role check.
        if (userId.equals(wo.get("REQUESTERID")) || userId.equals(sd.getSystemUser())) {
            return true;
        }
        // Everyone else must be a technician holding the ViewRequests role.
        if (!sd.isTechnicianCheck(userId) || !sd.isUserContainsRole("ViewRequests", userId)) {
            return false;
        }
        // The queue table follows the request table, e.g. "Arc_WorkOrder" pairs with
        // "Arc_WorkOrder_Queue".
        String queueTable = woTable.startsWith("Arc_") ? "Arc_WorkOrder_Queue" : "WorkOrder_Queue";
        Criteria scope = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria(woTable, statesTable, queueTable, userId, Boolean.TRUE);
        if (scope == null) {
            // No scope criteria means a technician with ViewRequests may see every request.
            return true;
        }
        String[] id = {"WORKORDERID"};
        // Selects only this request's id under the scope; any row returned means the request falls
        // inside the user's scope.
        SelectQuery sq = new SelectQueryImpl(Table.getTable(woTable));
        sq.addSelectColumn(Column.getColumn(woTable, "WORKORDERID"));
        sq.addJoin(new Join(woTable, statesTable, id, id, 1));
        sq.addJoin(new Join(woTable, queueTable, id, id, 1));
        sq.setCriteria(DataAccessUtil.eq(woTable, "WORKORDERID", workOrderId).and(scope));
        return !da().get(sq).isEmpty();
    }

    /** The users the request is shared with: "technicians" or "requesters". */
    public List getSharedUsers(Long workOrderId, String kind) throws DataAccessException {
        List<Long> users = new ArrayList<>();
        // Any kind other than "technicians" (in any case) yields the non-technician users.
        boolean technicians = "technicians".equalsIgnoreCase(kind);
        for (Row row : DataAccessUtil.rows(da().get("WorkOrderSharedUsers", DataAccessUtil.eq("WorkOrderSharedUsers", "WORKORDERID", workOrderId)), "WorkOrderSharedUsers")) {
            Long user = (Long) row.get("USERID");
            // Each shared user is classified with one isTechnicianCheck call.
            if (ServiceDeskUtil.getInstance().isTechnicianCheck(user) == technicians) {
                users.add(user);
            }
        }
        return users;
    }

    /** The owners of the request's tasks (each once). */
    public List getRequestTaskOwners(Long workOrderId) throws DataAccessException {
        List<Long> owners = new ArrayList<>();
        for (Row link : DataAccessUtil.rows(da().get("WorkOrderToTaskDetails", DataAccessUtil.eq("WorkOrderToTaskDetails", "WORKORDERID", workOrderId)), "WorkOrderToTaskDetails")) {
            // One TaskDetails lookup per task; unassigned tasks are skipped and the contains check
            // keeps each owner once.
            Object owner = getRequestValue("TaskDetails", "OWNERID", (Long) link.get("TASKID"), "TASKID");
            if (owner != null && !owners.contains(owner)) {
                owners.add((Long) owner);
            }
        }
        return owners;
    }

    /** The owners of the requests linked to this one (each once). */
    public List getLinkedRequestsOwners(Long workOrderId) throws DataAccessException {
        List<Long> owners = new ArrayList<>();
        // Links are matched both ways, since this request can sit at either end of a
        // LinkedWorkOrders row.
        Criteria crit = DataAccessUtil.eq("LinkedWorkOrders", "WORKORDERID", workOrderId).or(DataAccessUtil.eq("LinkedWorkOrders", "LINKWORKORDERID", workOrderId));
        for (Row link : DataAccessUtil.rows(da().get("LinkedWorkOrders", crit), "LinkedWorkOrders")) {
            // The other end is the column that is not this request: row (10, 25) seen from 25
            // gives 10, and seen from 10 gives 25.
            Long other = workOrderId.equals(link.get("WORKORDERID")) ? (Long) link.get("LINKWORKORDERID") : (Long) link.get("WORKORDERID");
            Object owner = getRequestValue("WorkOrderStates", "OWNERID", other, "WORKORDERID");
            if (owner != null && !owners.contains(owner)) {
                owners.add((Long) owner);
            }
        }
        return owners;
    }

    /** Approvers of a scheduled (maintenance) request: user ids, and org roles as "<id>_orgRoleId". */
    public List getApproversForScheduleRequest(Long scheduleId) throws DataAccessException {
        List<String> approvers = new ArrayList<>();
        for (Row row : DataAccessUtil.rows(da().get("PMApprovers", DataAccessUtil.eq("PMApprovers", "PMID", scheduleId)), "PMApprovers")) {
            // An org role takes precedence when a row has both: ORGROLEID 7 gives "7_orgRoleId", a
            // row with only USERID 42 gives "42".
            if (row.get("ORGROLEID") != null) {
                approvers.add(row.get("ORGROLEID") + "_orgRoleId");
            } else if (row.get("USERID") != null) {
                approvers.add(row.get("USERID").toString());
            }
        }
        // No approvers gives null rather than an empty list, so callers must check for null.
        return approvers.isEmpty() ? null : approvers;
    }

    /** Records an operation on the request in its history. */
    public void addWOHistory(Long userId, Long workOrderId, String operation) throws DataAccessException {
        // Builds a one-row DataObject and adds it, so each call writes one history entry.
        DataObject dobj = da().constructDataObject();
        Row row = new Row("WorkOrderHistory");
        row.set("WORKORDERID", workOrderId);
        row.set("OPERATION", operation);
        row.set("OPERATIONOWNERID", userId);
        // Stamped with the current time in epoch milliseconds.
        row.set("OPERATIONTIME", System.currentTimeMillis());
        dobj.addRow(row);
        da().add(dobj);
    }

    /** On an operation on a request, ties the request to the configuration items of its assets. */
    public void updateCMDB(String operation, EntityBeanObject request) throws DataAccessException {
        JSONArray assets = request.optJSONArray("assets");
        // Requests without assets add no links.
        if (assets == null || assets.isEmpty()) {
            return;
        }
        DataObject dobj = da().constructDataObject();
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            // Each asset id is looked up as a RESOURCEID; a missing id reads as 0 through optLong,
            // and entries that are not objects or whose resource has no CIID are skipped.
            Object ci = asset == null ? null : getRequestValue("Resources", "CIID", asset.optLong("id"), "RESOURCEID");
            if (ci != null) {
                Row row = new Row("WorkOrderToCI");
                row.set("WORKORDERID", request.getId());
                row.set("CIID", ci);
                dobj.addRow(row);
            }
        }
        // The add runs only when at least one CI was found, and it writes all links in one call.
        if (!dobj.isEmpty()) {
            da().add(dobj);
            // The doubled quote is the MessageFormat escape for a literal apostrophe.
            LOGGER.log(Level.FINE, "{0}: request {1} tied to its assets'' CIs", new Object[] {operation, request.getId()});
        }
    }

    /** Request additional fields (ColumnAliases of the Request_* field tables): "TABLE.COLUMN" to alias, or alias to "TABLE.COLUMN" byAlias. */
    public HashMap getUDFAliasesMap(boolean byAlias) throws DataAccessException {
        HashMap<String, String> map = new HashMap<>();
        Criteria crit = null;
        // The three patterns are or-ed into one criteria, so a single query reads all three field
        // table families.
        for (String t : new String[] {"Request_Additional_Fields*", "Request_Multi_Fields*", "Request_Heavy_Fields*"}) {
            Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), t, QueryConstants.LIKE);
            crit = crit == null ? c : crit.or(c);
        }
        for (Row row : DataAccessUtil.rows(da().get("ColumnAliases", crit), "ColumnAliases")) {
            String column = row.get("TABLENAME") + "." + row.get("COLUMNNAME");
            String alias = String.valueOf(row.get("ALIASNAME"));
            // When two columns share an alias, the map by alias keeps the last row read.
            map.put(byAlias ? alias : column, byAlias ? column : alias);
        }
        return map;
    }

    /**
     * The default request views open to the user (null: the current user): internal name to
     * description. Requesters get their own views; technicians get theirs, and with includeRequesterViews
     * the requester views too.
     */
    public TreeMap getDefaultViews(Long userId, boolean includeRequesterViews) throws DataAccessException {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        // A null userId stands for the current user.
        Long user = userId != null ? userId : sd.getUserId();
        TreeMap<String, String> views = new TreeMap<>();
        boolean tech = sd.isTechnicianCheck(user);
        // Requester views go to non-technicians, and to technicians only when
        // includeRequesterViews is set.
        if (!tech || includeRequesterViews) {
            views.put("Requests_All", "All my requests");
            views.put("All_Pending_Requester", "My open requests");
            views.put("Completed_All", "My completed requests");
        }
        // Technician views need ViewRequests, so a technician without it gets an empty map unless
        // includeRequesterViews is set; the TreeMap orders views by internal name.
        if (tech && sd.isUserContainsRole("ViewRequests", user)) {
            views.put("All_Requests", "All requests");
            views.put("All_Completed", "All completed requests");
            views.put("Open_System", "All open requests");
            views.put("My_Open", "Requests assigned to me");
        }
        return views;
    }

    /** Deletes the inline images kept for the request (<server home>/inlineimages/WorkOrder/<id>). */
    public void deleteWOInlineImgs(Long workOrderId) {
        // deleteQuietly removes the request's folder or file with its contents and never throws,
        // so a missing path is ignored.
        FileUtils.deleteQuietly(new File(new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "inlineimages" + File.separator + "WorkOrder"), String.valueOf(workOrderId)));
    }

    /**
     * Deletes the history diff files of a request's description or resolution
     * (<server home>/[archive/]historydiff/<kind>/<id>).
     */
    public void deleteHistoryDiffFiles(Long workOrderId, boolean archived, String kind) {
        // Archived with kind "description" and id 5, the path is <server
        // home>/archive/historydiff/description/5.
        File base = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), (archived ? "archive" + File.separator : "") + "historydiff" + File.separator + kind);
        FileUtils.deleteQuietly(new File(base, String.valueOf(workOrderId)));
    }
}
