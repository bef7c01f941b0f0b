/*
 * Holds the string keys and lookup tables the change module shares: entity names, the default
 * stage internal names in lifecycle order, field and role names, permission actions, notification
 * type codes and attachment categories. The two protected maps pair each of the eight default
 * stages with the status it takes when approved or rejected, and both are keyed by the same stage
 * constants that make up DEFAULT_CHANGE_STAGE_INTERNAL_NAMES. CommonStageBasedModuleUtil reads
 * several of these values, so changing a value here changes the query tables, map keys and
 * category labels built there.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeConstants {

    public static final String CHANGE = "change";
    public static final String CHANGETEMPLATE = "change_template";

    /**
     * Stage internal names. A constant's name and its value do not always agree:
     * STAGE_CAB_EVALUATION holds Approval. Values also differ in case, with uat and release
     * lowercase, so any lookup must use the strings exactly as written.
     */
    public static final String STAGE_SUBMISSION = "Submission";
    public static final String STAGE_PLANNING = "Planning";
    public static final String STAGE_CAB_EVALUATION = "Approval";
    public static final String STAGE_IMPLEMENATION = "Implementation";
    public static final String STAGE_UAT = "uat";
    public static final String STAGE_RELEASE = "release";
    public static final String STAGE_REVIEW = "Review";
    public static final String STAGE_CLOSE = "Close";

    // stage sections
    public static final String IMPACT_DETAILS = "impact_details";
    public static final String ROLL_OUT_PLAN = "roll_out_plan";
    public static final String BACK_OUT_PLAN = "back_out_plan";
    public static final String CHECKLIST = "checklist";
    public static final String UAT = "uat_details";
    public static final String REVIEW = "review_details";

    /**
     * The status a new change starts in. getDefaultStageStatusForChange resolves it together with
     * STAGE_SUBMISSION to get the initial status id.
     */
    public static final String STATUS_SUBMISSION_REQUESTED = "Requested";

    /**
     * Field keys of a change record. STAGE and STATUS are also the keys of the map that
     * getDefaultStageStatusForChange returns.
     */
    public static final String STAGE = "stage";
    public static final String STATUS = "status";
    public static final String SITE = "site";
    public static final String GROUP = "group";
    public static final String CHANGE_TYPE = "change_type";
    public static final String TEMPLATE = "template";
    public static final String WORKFLOW = "workflow";
    public static final String APPROVAL_STATUS = "approval_status";
    public static final String ROLES = "roles";
    public static final String CREATED_TIME = "created_time";
    public static final String COMPLETED_TIME = "completed_time";

    /**
     * Field keys that hold people; the ROLE_NAME constants below are the matching role internal
     * names, e.g. change_owner pairs with ChangeOwner.
     */
    public static final String CHANGE_OWNER = "change_owner";
    public static final String CHANGE_REQUESTER = "change_requester";
    public static final String CHANGE_MANAGER = "change_manager";

    public static final String CHANGE_OWNER_ROLE_NAME = "ChangeOwner";
    public static final String CHANGE_REQUESTER_ROLE_NAME = "ChangeRequester";
    public static final String CHANGE_MANAGER_ROLE_NAME = "ChangeManager";
    public static final String CHANGE_APPROVER = "ChangeApprover";

    public static final String LINE_MANAGER = "Line Manager";
    public static final String REVIEWER = "Reviewer";
    public static final String IMPLEMENTER = "Implementer";
    public static final String CAB = "CAB";

    public static final String UAT_OWNER = "uat_owner";

    public static final String WORKFLOW_INSTANCE_DETAILS = "workflow_instance_details";

    /**
     * Maps an association name to the module on its other side. Two association names both map to
     * request, so the map cannot be inverted without losing one. The wrapper rejects put and
     * remove with UnsupportedOperationException; the double-brace initializer builds an anonymous
     * HashMap subclass first.
     */
    public static final Map<String, String> CHANGE_ASSOCIATION = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("request_initiated_by_change", "request");
            put("request_initiated_change", "request");
            put("problem_change_association", "problem");
            put("project_change_association", "project");
        }
    });

    /**
     * Fixed-size list in lifecycle order, Submission first and Close last. Arrays.asList allows
     * set but throws on add and remove.
     */
    public static final List<String> DEFAULT_CHANGE_STAGE_INTERNAL_NAMES = Arrays.asList(
            STAGE_SUBMISSION,
            STAGE_PLANNING,
            STAGE_CAB_EVALUATION,
            STAGE_IMPLEMENATION,
            STAGE_UAT,
            STAGE_RELEASE,
            STAGE_REVIEW,
            STAGE_CLOSE);

    // stage internal name -> status set when the stage is approved
    protected static final HashMap<String, String> APPROVED_STATUS = new HashMap<String, String>(8) {
        {
            // The map is mutable and visible to the package and to subclasses. A stage name
            // outside these eight keys gets null from get. Example: get(STAGE_SUBMISSION) gives
            // accepted, while Planning and Approval both give approved.
            put(STAGE_SUBMISSION, "accepted");
            put(STAGE_PLANNING, "approved");
            put(STAGE_CAB_EVALUATION, "approved");
            put(STAGE_IMPLEMENATION, "completed");
            put(STAGE_UAT, "accepted");
            put(STAGE_RELEASE, "completed");
            put(STAGE_REVIEW, "completed");
            put(STAGE_CLOSE, "completed");
        }
    };

    // stage internal name -> status set when the stage is rejected
    protected static final HashMap<String, String> REJECTED_STATUS = new HashMap<String, String>(8) {
        {
            // The rejection outcome depends on the stage. Implementation gives back_out, Release
            // and Close give cancelled, Review gives failed, and every other stage gives rejected.
            put(STAGE_SUBMISSION, "rejected");
            put(STAGE_PLANNING, "rejected");
            put(STAGE_CAB_EVALUATION, "rejected");
            put(STAGE_IMPLEMENATION, "back_out");
            put(STAGE_UAT, "rejected");
            put(STAGE_RELEASE, "cancelled");
            put(STAGE_REVIEW, "failed");
            put(STAGE_CLOSE, "cancelled");
        }
    };
    
    /**
     * Permission action names.
     */
    public static final String VIEW = "view";
    public static final String EDIT = "edit";
    public static final String APPROVE = "approve";

    /**
     * Authorization group keys. The first five reuse the values of ROLES, STAGE, STATUS, TEMPLATE
     * and WORKFLOW.
     */
    public static final String AUTHGROUP_ROLES = "roles";
    public static final String AUTHGROUP_STAGE = "stage";
    public static final String AUTHGROUP_STATUS = "status";
    public static final String AUTHGROUP_TEMPLATE = "template";
    public static final String AUTHGROUP_WORKFLOW = "workflow";
    public static final String AUTHGROUP_RELEASE_SCHEDULE = "release_schedule";
    public static final String AUTHGROUP_RELEASE_DETAILS = "release_details";

    /**
     * Notification type codes. NOTIFTYPE_NOTIF also serves as a table name in
     * ChangeEntityConstants.getNotificationCriteria, while getNotificationJoin spells that table
     * as a literal, so a new value here would make the two disagree.
     */
    public static final String STATUS_NOTIFICATION_PREFIX = "ChangeStatus_E-Mail";
    /**
     * In ChangeEntityConstants.getNotificationTypeColumn, INCOMING and REPLY are both labelled
     * reply and FORWARD is labelled forward.
     */
    public static final String NOTIFTYPE_INCOMING = "CHG_INCOMING";
    public static final String NOTIFTYPE_REPLY = "CHG_REPLY";
    public static final String NOTIFTYPE_FORWARD = "CHG_FORWARD";
    public static final String NOTIFTYPE_NOTIF = "Notify_Change";
    public static final String NOTIFTYPE_STATUS_ACTION_TAKEN = "change-status-action-taken";
    public static final String NOTIFTYPE_APPROVAL_MAIL_SENT = "change-approval-mail-sent";
    public static final String NOTIFTYPE_APPROVAL_LEVEL_ACCEPTED = "change-approvallevel-accepted";
    public static final String NOTIFTYPE_APPROVAL_LEVEL_REJECTED = "change-approvallevel-rejected";
    public static final String NOTIFTYPE_SERVICES_AFFECTED_MODIFIED = "change-services-modified";
    public static final String NOTIFTYPE_DOWNTIME_UPDATED = "change-downtime-schedule-modified";
    public static final String NOTIFTYPE_ASSET_INVOLVED_MODIFIED = "change-assetsinvolved-modified";
    public static final String NOTIFTYPE_SLA_VIOLATION = "change-sla-violated";
    public static final String NOTIFTYPE_RELEASE_SCHEDULE_UPDATED = "change-release-schedule-modified";
    public static final String NOTIFTYPE_RELEASE_ACTUAL_UPDATED = "change-release-actual-modified";

    public static final String CHANGE_BELL_NOTIFICATION = "Change_Bell_Notification";

    /**
     * Attachment categories, one for general files and one for each stage section or plan.
     */
    public static final String ATTACHMENT_GENERAL = "GENERAL";
    public static final String ATTACHMENT_IMPACTDESC = "IMPACTDESC";
    public static final String ATTACHMENT_ROLLOUTPLAN = "ROLLOUTPLAN";
    public static final String ATTACHMENT_BACKOUTPLAN = "BACKOUTPLAN";
    public static final String ATTACHMENT_CHECKLIST = "CHECKLIST";
    public static final String ATTACHMENT_UAT_PLAN = "UAT_PLAN";
    public static final String ATTACHMENT_UAT_ISSUES = "UAT_ISSUES";
    public static final String ATTACHMENT_RELEASE_ISSUES = "RELEASE_ISSUES";
    public static final String ATTACHMENT_REVIEW = "REVIEW";
    

    /**
     * Miscellaneous keys; CLOSE holds close_change and not the stage name Close.
     */
    public static final String DISPLAY_NAME = "display_name";
    public static final String CLOSE = "close_change";
    public static final String WORKFLOW_ID = "workflow_id";
    

}
