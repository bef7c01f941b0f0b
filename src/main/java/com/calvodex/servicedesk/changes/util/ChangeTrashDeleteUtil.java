/*
 * Moves a change to trash or restores it, handling everything tied to it. On trash, it removes the
 * change's problem, request, release and project links for each licensed module and optionally
 * cancels projects the change started. It also clears the change's assets and services, suspends
 * its reminder schedules, logs the action, cancels its tasks and notifies the owner of a project
 * that initiated the change. On restore, it only re-enables suspended schedules and logs. The
 * reminder helpers follow two join paths to Task_Input and return only schedule instances whose
 * admin status must flip.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTrashDeleteUtil {


    private static ChangeTrashDeleteUtil changeTrashDeleteUtil;

    private ChangeTrashDeleteUtil() {

    }

    public static ChangeTrashDeleteUtil getInstance() {
        if (changeTrashDeleteUtil == null) {
            changeTrashDeleteUtil = new ChangeTrashDeleteUtil();
        }
        return changeTrashDeleteUtil;
    }

    /**
     * Association cleanup runs as the system user rather than the caller. apiRequest carries the
     * project list from the project step down to the notification step, so those two steps must
     * keep this order.
     */
    public void handleChangeTrashRestore(Long changeId, APIRequest apiRequest, JSONObject input, boolean moveToTrash, String title) throws Exception {
        if (moveToTrash) {

            // Uses getBoolean, so a non-null input lacking cancel_associated_projects throws a
            // JSONException rather than defaulting to false; a null input simply means no
            // cancellation.
            boolean cancelProjects = input != null && input.getBoolean("cancel_associated_projects");
            ArrayList<Long> projectsToCancel = new ArrayList<>();
            Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
            // Each kind of association is cleared only when its module is licensed; links to
            // unlicensed modules are left as they are.
            if (SDPAPIUtil.validateLicenseForEntity("problem")) {
                JSONArray problems = ChangeODAPIUtil.getInstance().getAssociatedProblemMappingJsons(changeId, systemUser);
                ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "problems", "change_problem_association", problems, systemUser, true);
            }

            if (SDPAPIUtil.validateLicenseForEntity("request")) {
                JSONArray initByReqs = ChangeODAPIUtil.getInstance().getInitiatedByRequestMappingJsons(changeId, systemUser);
                JSONArray initReqs = ChangeODAPIUtil.getInstance().getInitiatedRequestMappingJsons(changeId, systemUser);
                ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "initiated_by_requests", "request_initiated_change", initByReqs, systemUser, true);
                ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "initiated_requests", "request_caused_by_change", initReqs, systemUser, true);
            }

            if (SDPAPIUtil.validateLicenseForEntity("release")) {
                JSONArray releases = ChangeODAPIUtil.getInstance().getAssociatedReleasesMappingJsons(changeId, systemUser);
                ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "releases", "release_change_association", releases, systemUser, true);
            }

            if (SDPAPIUtil.validateLicenseForEntity("project")) {

                JSONArray projects = getAssociatedProjectMappingJsons(changeId, systemUser);
                JSONArray projectsInitiatedByChange = new JSONArray();
                // Splits links by initiated_by: projects the change started go into the cancel
                // list as ids, and every other project goes whole into the list used later for
                // owner notification. For example, a link with initiated_by change for project 7
                // and one with initiated_by project for project 9 put 7 into projectsToCancel and
                // project 9's object into projectsInitiatedByChange.
                for (int i = 0; i < projects.length(); i++) {
                    JSONObject project = projects.getJSONObject(i);
                    String initiatedBy = project.getString("initiated_by");
                    if (initiatedBy.equals("change")) {
                        projectsToCancel.add(project.getJSONObject("project").getLong("id"));
                    } else {
                        projectsInitiatedByChange.put(project.getJSONObject("project"));
                    }
                }
                // Kept on the request so the notification step further down can still read the
                // list after the project links are removed.
                apiRequest.setTransientValue("PROJECTS_THAT_INITIATED_CHANGE", projectsInitiatedByChange);
                // Sets every change-started project's status to Canceled in one bulk update, and
                // only when the caller asked for it and at least one such project exists.
                if (cancelProjects && projectsToCancel.size() != 0) {
                    JSONObject inputData = new JSONObject().put("status", new JSONObject().put("name", "Canceled"));
                    SDPAPIUtil.invokeBulkUpdateAPI("project", projectsToCancel.toArray(new Long[0]), null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
                }
                // Every fetched project link is removed, whether or not that project was cancelled
                // above.
                ChangeODAPIUtil.getInstance().disassociateBulkProject(changeId, projects, systemUser, true);
            }

            // Empty assets and services arrays clear those links on the change, and the FromTrash
            // transient value marks this update as part of trashing.
            JSONObject changeBean = new JSONObject();
            changeBean.put("assets", new JSONArray());
            changeBean.put("services", new JSONArray());
            HashMap transientValue = new HashMap();
            transientValue.put("FromTrash", true);
            SDPAPIUtil.invokeUpdateAPI("change", changeId, null, changeBean, systemUser, false, false, true, false, transientValue, false, false);
        }
        // The flag is inverted: trashing suspends the schedules and restoring re-enables them.
        handleRemindersOfAChangeForTrash(changeId, !moveToTrash);
        if (moveToTrash) {
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " moved the Change to trash: ChangeID: " + changeId + " Title:" + title, "", 2, 3);
        } else {
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " restored the Change from trash: ChangeID: " + changeId + " Title: " + title, "", 2, 2);
        }
        if (moveToTrash) {
            ChangeODAPIUtil.getInstance().cancelTasksAssociatedToChange(changeId);
            if (SDPAPIUtil.validateLicenseForEntity("project")) {
                // Relies on the value stored above under the same project licence check.
                JSONArray projectList = (JSONArray) apiRequest.getTransientValue("PROJECTS_THAT_INITIATED_CHANGE");
                // Only the first project in the list is notified, using details fetched by its id;
                // an empty list sends nothing.
                if (projectList.length() > 0) {
                    Long projectID = projectList.getJSONObject(0).getLong("id");
                    ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(changeId, ProjectUtil.getInstance().getProjectDetails(projectID), "Notify_Project_onChange_Deletion");
                }
            }
        }

    }

    /**
     * Gathers instances from both the change-level and the task-level reminder queries, then sets
     * each one to the target admin status through the scheduler.
     */
    private void handleRemindersOfAChangeForTrash(Long changeId, boolean enableSchedule) throws Exception {
        List<Long> scheduleInstances = new ArrayList<Long>();

        // Each helper already keeps only instances in the opposite state, so repeating a trash or
        // a restore finds nothing to update.
        scheduleInstances.addAll(getAllReminderSchduleInstancesOfAChange(changeId, enableSchedule));
        scheduleInstances.addAll(getAllTaskReminderScheduleInstancesOfAChange(changeId, enableSchedule));
        int scheduleStatusToBeSet = 3; // status set when the schedules are enabled again
        if (!enableSchedule) {
            scheduleStatusToBeSet = 4; // status set when the schedules are suspended
        }
        for (Long instanceId : scheduleInstances) {
            AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, scheduleStatusToBeSet);
        }

    }

    /**
     * Walks from ChangeDetails through ChangeDetailsToTaskTable and TaskScheduleReminder to
     * Task_Input to find the change's reminder schedules, reading each instance's id and admin
     * status.
     */
    private List<Long> getAllReminderSchduleInstancesOfAChange(Long changeId, boolean enableSchedule) throws Exception {
        List<Long> scheduleInstances = new ArrayList<Long>();
        SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        changeSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
        changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        changeSql.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        changeSql.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
        Join changeDetailsToReminder = new Join("ChangeDetails", "ChangeDetailsToTaskTable", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1);
        Join changeDetailsToReminderSchedule = new Join("ChangeDetailsToTaskTable", "TaskScheduleReminder", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
        Join changeToReminderTable = new Join("ChangeDetailsToTaskTable", "TaskTable", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
        Join reminderToSchedule = new Join("TaskScheduleReminder", "Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, 1);
        changeSql.addJoin(changeDetailsToReminder);
        changeSql.addJoin(changeDetailsToReminderSchedule);
        changeSql.addJoin(changeToReminderTable);
        changeSql.addJoin(reminderToSchedule);
        DataObject dO = DataAccessUtil.getInstance().get(changeSql);

        Iterator<Row> scheduleInstanceRows = dO.getRows("Task_Input");
        while (scheduleInstanceRows.hasNext()) {
            Row row = scheduleInstanceRows.next();
            Long instanceId = (Long) row.get("INSTANCE_ID");
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            // Keeps only instances whose status must change: those at 3 when suspending and those
            // at 4 when enabling. For example, enableSchedule false with statuses 3, 4 and 3
            // returns the two instances at 3.
            if ((((!enableSchedule) && (opStatus == 3)) || ((enableSchedule) && (opStatus == 4)))) {
                scheduleInstances.add(instanceId);
            }
        }

        return scheduleInstances;
    }

    /**
     * Applies the same filtering as the change-level query, but reaches Task_Input through
     * ChangeToTaskDetails and TaskDetailsReminder, so it covers reminders set on the change's
     * tasks.
     */
    private List<Long> getAllTaskReminderScheduleInstancesOfAChange(Long changeId, boolean enableSchedule) throws Exception {
        List<Long> scheduleInstances = new ArrayList<Long>();
        SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        changeSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
        changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        changeSql.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        changeSql.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
        Join changeToTaskTableJoin = new Join("ChangeDetails", "ChangeToTaskDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1);
        Join changeToTaskInstanceJoin = new Join("ChangeToTaskDetails", "TaskDetailsReminder", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
        Join taskToSchedule = new Join("TaskDetailsReminder", "Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, 1);
        changeSql.addJoin(changeToTaskTableJoin);
        changeSql.addJoin(changeToTaskInstanceJoin);
        changeSql.addJoin(taskToSchedule);


        DataObject dO = DataAccessUtil.getInstance().get(changeSql);
        Iterator<Row> scheduleInstanceRows = dO.getRows("Task_Input");

        while (scheduleInstanceRows.hasNext()) {
            Row row = scheduleInstanceRows.next();
            Long instanceId = (Long) row.get("INSTANCE_ID");
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            if ((((!enableSchedule) && (opStatus == 3)) || ((enableSchedule) && (opStatus == 4)))) {
                scheduleInstances.add(instanceId);
            }
        }

        return scheduleInstances;
    }

    /**
     * Lists up to 100 project links for the change as the given user; getJSONArray throws if the
     * result has no projects key. The trash step reads initiated_by and project.id from each
     * element.
     */
    private JSONArray getAssociatedProjectMappingJsons(Long changeId, Long userId) throws Exception {
        JSONObject listInfo;
        String path = "changes/" + changeId + "/" + "projects";
        listInfo = new JSONObject().put("row_count", 100);
        APIRequest projectListReq = SDPAPIUtil.invokeListAPICall("change_project_association", listInfo, path, userId, true, false);
        JSONArray projectList = projectListReq.result.getResultJSON(EntityOperation.GET).getJSONArray("projects");
        return projectList;
    }

}
