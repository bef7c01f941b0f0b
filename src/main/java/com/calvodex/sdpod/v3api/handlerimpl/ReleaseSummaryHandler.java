/*
 * Builds per-release count summaries with a single grouped query over ReleaseDetails. The counts
 * cover changes, projects, tasks with their closed subset, worklogs, reminders and approvals.
 * getSummaryData requires the change module to be enabled, then getReleaseSummary adds one join
 * and one distinct-count column per requested field. It applies the logged-in user's scoping rules
 * and maps each result row to a JSON object. That object holds {"all": count} per field, the
 * release id, and a "closed" count inside tasks. isAuthorized allows every request, so visibility
 * comes only from the scoping rules applied to the query.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseSummaryHandler extends SummaryAPIHandler {

    private static Logger logger = Logger.getLogger(ReleaseSummaryHandler.class.getName());

    public ReleaseSummaryHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Every request is authorized here, and which releases appear is limited by
        // applyScopingRulesForSelectQuery in getReleaseSummary.
        return true;
    }

    public JSONObject[] getSummaryData(ArrayList<Long> ids, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
        // If the change module is disabled, the call fails with 7001 before any query runs.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            throw new SDPAPIException(7001);
        }
        return getReleaseSummary(ids, requiredFields);
    }

    private JSONObject[] getReleaseSummary(ArrayList<Long> releaseIds, List<Field> requiredFields) throws Exception {
        // The array has one slot per requested id, but rows fill it from index 0 in result order.
        // Slots for ids the query does not return stay null; for example, 3 ids with 2 visible
        // releases leave summary[2] null.
        JSONObject[] summary = new JSONObject[releaseIds.size()];

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
        String[] pkCol = {"RELEASEID"};
        Criteria criteria = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseIds.toArray(), 8, false);
        sql.setCriteria(criteria);

        List<Column> groupList = new ArrayList<>();
        groupList.add(Column.getColumn("ReleaseDetails", "RELEASEID"));
        GroupByClause grp = new GroupByClause(groupList);
        // Grouping by RELEASEID makes each count column a per-release count.
        sql.setGroupByClause(grp);

        List<String> fieldsList = new ArrayList<String>();
        int idIndex = -1;
        int closedTaskIndex = -1;
        for(Field field: requiredFields) {
            fieldsList.add(field.getName());
            if("tasks".equals(field.getName())) {
                // closedTaskIndex is set before the extra entry is appended, so it points at
                // tasks_closed directly after tasks. For example, [changes, tasks] becomes
                // [changes, tasks, tasks_closed] with index 2, and the ReleaseToTasks join is
                // always added before the closed-task join uses it.
                closedTaskIndex = fieldsList.size();
                fieldsList.add(field.getName()+"_closed");
            }
        }
        // Select columns are added in fieldsList order, so result column j lines up with
        // fieldsList entry j and its alias.
        for (String field : fieldsList) {
            switch (field) {
                case "changes":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToChanges", pkCol, pkCol, 1));
                    Column changes = Column.getColumn("ReleaseToChanges", "CHANGEID");
                    // Several one-to-many joins can share one query and multiply rows, so each
                    // count is a distinct count of its own key column.
                    addCountColumn(sql, field, changes);
                    break;
                case "projects":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToProjects", pkCol, pkCol, 1));
                    Column projects = Column.getColumn("ReleaseToProjects", "PROJECTID");
                    addCountColumn(sql, field, projects);
                    break;
                case "tasks":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToTasks", pkCol, pkCol, 1));
                    Column tasks = Column.getColumn("ReleaseToTasks", "TASKID");
                    Column taskcount = tasks.distinct().count();
                    taskcount.setColumnAlias(field);
                    sql.addSelectColumn(taskcount);
                    break;
                case "tasks_closed":
                    // The status criteria sit inside the TaskDetails join condition. Tasks that
                    // fail them leave TaskDetails columns null and are not counted, while the
                    // tasks column still counts all of them.
                    Criteria statusCriteria1 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true, false);
                    Criteria joinCriteria1 = new Criteria(Column.getColumn("ReleaseToTasks", "TASKID"), Column.getColumn("TaskDetails", "TASKID"), 0, false);
                    sql.addJoin(new Join("ReleaseToTasks", "TaskDetails", statusCriteria1.and(joinCriteria1), 1));
                    Column closed_tasks = Column.getColumn("TaskDetails", "TASKID");
                    Column closed_taskcount = closed_tasks.distinct().count();
                    closed_taskcount.setColumnAlias(field);
                    sql.addSelectColumn(closed_taskcount);
                    break;
                case "worklogs":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToCharge", pkCol, pkCol, 1));
                    Column worlklogs = Column.getColumn("ReleaseToCharge", "CHARGEID");
                    Column worklogcount = worlklogs.distinct().count();
                    worklogcount.setColumnAlias(field);
                    sql.addSelectColumn(worklogcount);
                    break;
                case "reminders":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToTasksTable", pkCol, pkCol, 1));
                    Criteria joinCriteria = new Criteria(Column.getColumn("ReleaseToTasksTable", "TASKID"), Column.getColumn("TaskTable", "TASKID"), 0, false);
                    // Reminders count only TaskTable entries whose USERID is the logged-in user.
                    Criteria userCriteria = new Criteria(Column.getColumn("TaskTable", "USERID"), APIContext.getLoggedInUserId(), 0, false);
                    sql.addJoin(new Join("ReleaseToTasksTable", "TaskTable", joinCriteria.and(userCriteria), 1));
                    Column reminders = Column.getColumn("TaskTable", "TASKID");
                    Column reminders_count = reminders.distinct().count();
                    reminders_count.setColumnAlias(field);
                    sql.addSelectColumn(reminders_count);
                    break;
                case "approvals":
                    // Approvals are reached through the release's approval levels (EntityID to
                    // RELEASEID, then LevelID to approval_level_id).
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseApprovalLevel", pkCol, new String[]{"EntityID"}, 1));
                    sql.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 1));
                    Column approvals = Column.getColumn("ApprovalDetails", "APPROVALID");
                    Column approvals_count = approvals.distinct().count();
                    approvals_count.setColumnAlias(field);
                    sql.addSelectColumn(approvals_count);
                    break;
            }
        }

        // The ID column is appended last, so its index equals the number of entries in fieldsList.
        idIndex = fieldsList.size();
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID", "ID"));
        // Scoping rules restrict the query to releases the logged-in user may see, which is the
        // only access control for this summary.
        ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(sql, APIContext.getLoggedInUserId());

        try {
            List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(sql, true);
            // Row 0 is read as the header row of column aliases, so at least two rows are needed
            // for any data.
            if(rows != null && rows.size()>1) {
                Object[] headers = rows.get(0);
                for(int i=1; i< rows.size(); i++) {
                    Object[] row_cols = rows.get(i);
                    String releaseId = row_cols[idIndex].toString();
                    JSONObject obj = new JSONObject();

                    // The loop stops before the last column, which is the release id, and skips
                    // the closed-task column, which is nested under tasks below.
                    for(int j=0; j<row_cols.length-1; j++) {
                        if(j!=closedTaskIndex) {
                            String field = String.valueOf(headers[j]);
                            Object value = row_cols[j];
                            obj.put(field, new JSONObject().put("all", value));
                        }
                    }
                    obj.put("id", releaseId);
                    if(closedTaskIndex!=-1) {
                        // This nests the closed count next to the total, giving for example
                        // {"tasks":{"all":5,"closed":3}}.
                        obj.getJSONObject("tasks").put("closed",row_cols[closedTaskIndex]);
                    }
                    summary[i-1] = obj;
                }
            }
        } catch (Exception ex) {
            // Any failure while running or mapping the query is logged and reported to the caller
            // as error 4004.
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
        return summary;
    }

    /**
     * This helper adds a distinct count of col under the field's alias, the same pattern written
     * inline for the other fields.
     */
    protected void addCountColumn(SelectQueryImpl sql, String field, Column col) throws Exception {
        Column countCol = col.distinct().count();
        countCol.setColumnAlias(field);
        sql.addSelectColumn(countCol);
    }

}
