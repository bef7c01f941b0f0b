/*
 * Keeps tasks consistent with the entity they belong to. After a site change it clears task
 * assignments whose group lies outside the entity's site. It also decides whether requesters may
 * see a request's tasks. Tasks are reached through a per-module link table whose name and id
 * column are derived from the module name. Each changed task is written back through
 * DataAccessUtil on its own.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Who sees and works on the tasks of a request or other module entity. Tasks: TaskDetails (TASKID,
 * GROUPID, OWNERID) linked by <Module>ToTaskDetails (WorkOrderToTaskDetails for requests).
 */
public class TaskScopeUtils {
    private static final Logger LOGGER = Logger.getLogger(TaskScopeUtils.class.getName());
    private static final TaskScopeUtils INSTANCE = new TaskScopeUtils();

    public static TaskScopeUtils getInstance() {
        return INSTANCE;
    }

    private static String linkTable(String module) {
        // "request" (any case) maps to WorkOrderToTaskDetails; other modules are capitalised, e.g.
        // "change" gives "ChangeToTaskDetails". An empty module name throws from charAt.
        return "request".equalsIgnoreCase(module) ? "WorkOrderToTaskDetails" : Character.toUpperCase(module.charAt(0)) + module.substring(1) + "ToTaskDetails";
    }

    /**
     * After the entity moved to another site, its tasks whose group belongs to a different site lose
     * their group and technician (they must be assigned again within the new site).
     */
    public void modifyGroupTechOnSiteChange(Long siteId, Long entityId, String module) throws DataAccessException {
        String link = linkTable(module);
        // Derived the same way as the link table: "problem" gives PROBLEMID, while requests use
        // WORKORDERID.
        String idColumn = "request".equalsIgnoreCase(module) ? "WORKORDERID" : module.toUpperCase() + "ID";
        DataAccessUtil da = DataAccessUtil.getInstance();
        for (Row l : DataAccessUtil.rows(da.get(link, DataAccessUtil.eq(link, idColumn, entityId)), link)) {
            DataObject task = da.get("TaskDetails", DataAccessUtil.eq("TaskDetails", "TASKID", l.get("TASKID")));
            Row row = task.isEmpty() ? null : task.getFirstRow("TaskDetails");
            // Tasks that are not found, or that have no group, are left untouched, technician
            // included.
            if (row == null || row.get("GROUPID") == null) {
                continue;
            }
            Row group = da.getFirstRow("QueueDefinition", DataAccessUtil.eq("QueueDefinition", "QUEUEID", row.get("GROUPID")));
            // A group row that cannot be found counts as a group without a site.
            Object groupSite = group == null ? null : group.get("SITEID");
            // Two null sites count as equal. Group site 3 with entity site 3 is kept; group
            // without a site and entity site 5 is cleared; group site 3 and entity without a site
            // is cleared.
            if (groupSite == null ? siteId != null : !groupSite.equals(siteId)) {
                row.set("GROUPID", null);
                row.set("OWNERID", null);
                task.updateRow(row);
                da.update(task);
                LOGGER.log(Level.INFO, "Task {0} left its group and technician after the site change", row.get("TASKID"));
            }
        }
    }

    /**
     * Whether the current requester may see the tasks of the request: he must see the request, and
     * tasks must be shown to requesters (GlobalConfig RequesterFeatures/SHOW_TASKS).
     */
    public boolean canRequesterViewTasks(Long workOrderId) throws DataAccessException {
        // The checks run in order and short-circuit: a null id or the setting being off skips the
        // access check. parseBoolean treats a missing or non-"true" setting as off.
        return workOrderId != null && Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_TASKS", "RequesterFeatures"))
                && WorkOrderUtil.getInstance().checkUserAccessPersmission(workOrderId);
    }
}
