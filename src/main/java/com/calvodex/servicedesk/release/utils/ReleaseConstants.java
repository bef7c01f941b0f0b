/*
 * Holds the release module's shared constants: module, permission and notification names,
 * transient-value keys, status and field lists, and lookup maps that static blocks build once when
 * the class loads. The blocks map each stage to its static fields using ReleaseStages and
 * ReleaseAPIUtil.concatenateList. They also list the stages that have no stage data and map
 * association entities to modules. Finally they map history operations and descriptive plan fields
 * to i18n keys. Static initializers run in textual order, so each map's declaration must stay
 * above the block that fills it. Loading this class also loads ReleaseStages and ReleaseAPIUtil.
 */
package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil.ReleaseStages;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReleaseConstants extends ChangeAPIConstants {

    public static final String RELEASE_MODULE = "Release";
    public static final String ROLE_PERMISSIONS = "releaserole_permission";
    /**
     * Key under which the parent release bean is kept as a transient request value;
     * ReleaseAttachmentFieldsImpl reads it before falling back to loading the release.
     */
    public static final String PARENT_RELEASE_JSON = "PARENT_RELEASE_JSON";
    public static final String FULL_RELEASE_JSON = "FULL_RELEASE_JSON";
    public static final String RELEASE_JSON_WITH_REQ_FIELDS = "RELEASE_JSON_WITH_REQ_FIELDS";
    /**
     * Cancelled counts as completed here but is left out of COMPLETED_SUCCESS_FAILED_STATUS_TYPES,
     * so choose the array whose meaning of finished is needed.
     */
    public static final String[] COMPLETED_STATUS_TYPES = {"Success", "Cancelled", "Failed"};
    public static final String[] COMPLETED_SUCCESS_FAILED_STATUS_TYPES = {"Success", "Failed"};
    public static final String DEFAULT_STATUS = "requested";
    public static final String RELEASE_CLOSURE_RULE = "release_closure_rule";
    public static final String RELEASE_STAGE_DATA = "release_stage_data";
    public static final String RELEASE_TO_RELEASE_ROLE = "release_to_release_role";
    public static final String RELEASE_DESCRIPTIVE_FIELD = "release_descriptive_field";
    public static final String CLOSE = "close";
    public static final String RELEASE_STATUS_COMMENT = "release_status_comment";
    public static final String RELEASE_APPROVAL_LEVEL = "release_approval_level";
    public static final String RELEASE_APPROVAL = "release_approval";
    public static final String RELEASE_CHANGE_ASSOCIATION = "release_change_association";
    public static final String SDRELEASEMANAGER = "SDReleaseManager";
    public static final String MODIFYRELEASES = "ModifyReleases";
    public static final String VIEWRELEASES = "ViewReleases";
    public static final String CREATERELEASES = "CreateReleases";
    public static final String DELETERELEASES = "DeleteReleases";
    /**
     * Internal names of descriptive plan fields; each of these seven also keys an i18n entry in
     * DEFAULT_PLANS_I18N_MAP.
     */
    public static final String DEVELOPMENT_PLAN = "development_plan";
    public static final String TEST_ISSUES = "test_issues";
    public static final String TEST_PLAN = "test_plan";
    public static final String UAT_TEST_PLAN = "uat_test_plan";
    public static final String DEPLOYMENT_ISSUES = "deployment_issues";
    public static final String TRAINING_PLAN = "training_plan";
    public static final String REVIEW_PLAN = "review_plan";
    /**
     * The five base descriptive field names. Arrays.asList makes the list fixed-size, so add and
     * remove throw, and each name also keys DEFAULT_PLANS_I18N_MAP.
     */
    public static final List<String> DESCRIPTIVE_FIELDS_IN_BASE_RELEASE = Arrays.asList("roll_out_plan", "impact_details", "checklist", "back_out_plan", "close_details");
    /**
     * Maps a stage internal name to that stage's static field names. It is a plain HashMap, so it
     * stays mutable after the static block fills it.
     */
    public static final Map<String, List<String>> STAGE_WISE_STATIC_FIELDS = new HashMap<>();
    /**
     * Holds SUBMISSION, PLANNING and CLOSE, the same three stages whose STAGE_WISE_STATIC_FIELDS
     * entries omit release_stage_data; keep the two in step when a stage changes.
     */
    public static final List<String> EXCLUDE_STAGE_DATA_FOR_STAGES;
    /**
     * Maps an association entity name to the module it links a release to, for example
     * release_change_association to change.
     */
    public static final Map<String, String> RELEASE_ASSOCIATION;
    public static final String RELEASE_ATTACHMENT_FIELD = "release_attachment_field";
    public static final String EMERGENCY_RELEASE = "EmergencyRelease";
    public static final String RELEASE_GET_PERMISSIONS = "release_get_permissions";

    /**
     * Release Notification
     **/
    public static final String NOTIFTYPE_INCOMING = "RLS_INCOMING";
    public static final String NOTIFTYPE_REPLY = "RLS_REPLY";
    public static final String NOTIFTYPE_FORWARD = "RLS_FORWARD";
    /**
     * This value and NOTIFTYPE_APPROVAL_RECOMMENDATION differ only in the case of one letter, so
     * they match each other only under a case-insensitive comparison.
     */
    public static final String NOTIFTYPE_NOTIF = "Notify_Release";
    public static final String NOTIFTYPE_APPROVAL_RECOMMENDATION = "Notify_release";
    public static final String NOTIFYTYPE_APPROVAL = "Approval_Release";
    public static final String STATUS_NOTIFICATION_PREFIX = "ReleaseStatus_E-Mail";
    public static final String NOTIFYTYPE_RELEASEUPDATED = "Release_Updated";
    public static final String NOTIFYTYPE_ROLEASSIGNED = "Release_RoleAssigned";
    public static final String NOTIFYTYPE_ROLEREMOVED = "ReleaseRoleRemoved";

    public static final String APPROVED_BY_EMAIL = "APPROVED_BY_EMAIL";

    /**
     * Must stay declared above the static block that fills it, or that block would refer to it
     * before its declaration. Values are i18n keys: two-element lists mostly pair an action
     * message with a subject, and one-element lists hold a whole message.
     */
    public static final Map<String, List<String>> HISTORY_OPERATIONS_I18N_MAP = new HashMap<>();

    static {
        // SUBMISSION gets only attachments. Every other stage passes its fixed leading names, then
        // its descriptive fields, then its attachment fields, in that order, to
        // ReleaseAPIUtil.concatenateList.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseStages.SUBMISSION.getInternalName(), Arrays.asList("attachments"));
        STAGE_WISE_STATIC_FIELDS.put(ReleaseStages.PLANNING.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(ReleaseStages.PLANNING.getDescriptiveFields(), ReleaseStages.PLANNING.getAttachmentFields())));
        STAGE_WISE_STATIC_FIELDS.put(ReleaseStages.IMPLEMENTATION.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("release_stage_data"), ReleaseStages.IMPLEMENTATION.getDescriptiveFields(), ReleaseStages.IMPLEMENTATION.getAttachmentFields())));
        STAGE_WISE_STATIC_FIELDS.put(ReleaseStages.TESTING.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("release_stage_data"), ReleaseStages.TESTING.getDescriptiveFields(), ReleaseStages.TESTING.getAttachmentFields())));
        STAGE_WISE_STATIC_FIELDS.put(ReleaseStages.UAT.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("release_stage_data"), ReleaseStages.UAT.getDescriptiveFields(), ReleaseStages.UAT.getAttachmentFields())));
        STAGE_WISE_STATIC_FIELDS.put(ReleaseStages.DEPLOYMENT.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("release_stage_data"), ReleaseStages.DEPLOYMENT.getDescriptiveFields(), ReleaseStages.DEPLOYMENT.getAttachmentFields())));
        STAGE_WISE_STATIC_FIELDS.put(ReleaseStages.TRAINING.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("release_stage_data"), ReleaseStages.TRAINING.getDescriptiveFields(), ReleaseStages.TRAINING.getAttachmentFields())));
        // REVIEW is the only stage with two leading fixed names, next_review_on and
        // release_stage_data. CLOSE instead leads with closure_code and has no release_stage_data.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseStages.REVIEW.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("next_review_on"), Arrays.asList("release_stage_data"), ReleaseStages.REVIEW.getDescriptiveFields(), ReleaseStages.REVIEW.getAttachmentFields())));
        STAGE_WISE_STATIC_FIELDS.put(ReleaseStages.CLOSE.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("closure_code"), ReleaseStages.CLOSE.getDescriptiveFields(), ReleaseStages.CLOSE.getAttachmentFields())));

        // Unmodifiable, unlike the two HashMap-backed constants around it.
        EXCLUDE_STAGE_DATA_FOR_STAGES = Collections.unmodifiableList(Arrays.asList(ReleaseStages.SUBMISSION.getInternalName(), ReleaseStages.PLANNING.getInternalName(), ReleaseStages.CLOSE.getInternalName()));

        RELEASE_ASSOCIATION = new HashMap<>();
        RELEASE_ASSOCIATION.put("release_project_association", "project");
        // Keyed through the RELEASE_CHANGE_ASSOCIATION constant, so this key stays equal to that
        // name.
        RELEASE_ASSOCIATION.put(RELEASE_CHANGE_ASSOCIATION, "change");

        // The release's own operations use bare names such as add and move_to_trash. Sub-entity
        // operations prefix the entity name to the operation, as in release_approval_level_add.
        HISTORY_OPERATIONS_I18N_MAP.put("add", Arrays.asList("api.created.success", "common.release"));
        HISTORY_OPERATIONS_I18N_MAP.put("edit", Arrays.asList("api.updated.success", "common.release"));
        HISTORY_OPERATIONS_I18N_MAP.put("move_to_trash", Arrays.asList("api.deleted.success", "common.release"));
        HISTORY_OPERATIONS_I18N_MAP.put("restore_from_trash", Arrays.asList("common.restored", "common.release"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_approval_level_add", Arrays.asList("api.added.success", "common.approvallevel"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_approval_level_edit", Arrays.asList("api.updated.success", "common.approvallevel"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_approval_level_delete", Arrays.asList("api.deleted.success", "common.approvallevel"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_approval_add", Arrays.asList("api.added.success", "sdp.change.changedetails.approval"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_approval_delete", Arrays.asList("api.deleted.success", "sdp.change.changedetails.approval"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_approval_approve", Arrays.asList("common.approved", "sdp.change.changedetails.approval"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_approval_reject", Arrays.asList("common.rejected", "sdp.change.changedetails.approval"));
        // Single-key entries give a whole message, not an action plus a subject.
        HISTORY_OPERATIONS_I18N_MAP.put("release_approval_notification_sent", Collections.singletonList("common.approvalmailsent"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_downtime_add", Arrays.asList("api.added.success", "sdp.change.downtime"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_downtime_edit", Arrays.asList("api.updated.success", "sdp.change.downtime"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_downtime_delete", Arrays.asList("api.deleted.success", "sdp.change.downtime"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_descriptive_field_edit", Arrays.asList("api.updated.success", "common.descriptive_field"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_attachment_field_edit", Arrays.asList("api.updated.success", "common.attachment_field"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_change_association_add", Arrays.asList("api.associate.success.msg", "common.change"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_change_association_delete", Arrays.asList("api.dissociate.success.msg", "common.change"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_project_association_add", Arrays.asList("api.associate.success.msg", "common.project"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_project_association_delete", Arrays.asList("api.dissociate.success.msg", "common.project"));
        HISTORY_OPERATIONS_I18N_MAP.put("attachment_add", Collections.singletonList("sdp.solutions.attachments.addedby"));
        HISTORY_OPERATIONS_I18N_MAP.put("attachment_delete", Collections.singletonList("sdp.solutions.attachments.deletedby"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_to_release_role_add", Collections.singletonList("common.role.user_add"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_to_release_role_delete", Collections.singletonList("common.role.user_delete"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_note_add", Collections.singletonList("common.notescreated"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_note_delete", Collections.singletonList("common.notesdeleted"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_note_edit", Collections.singletonList("common.notesupdate"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_notification_add", Collections.singletonList("sdp.request.history.conversation"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_task_add", Collections.singletonList("common.taskadded"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_task_assign", Collections.singletonList("task.assigned"));
        // These keys start with an upper-case TRIGGER_ or RESULT_ prefix instead of an entity
        // name, so lookups must use them exactly.
        HISTORY_OPERATIONS_I18N_MAP.put("TRIGGER_taskcustomaction", Collections.singletonList("sdp.task.history.customtrigger0"));
        HISTORY_OPERATIONS_I18N_MAP.put("RESULT_taskcustomaction", Collections.singletonList("sdp.task.history.customtrigger.result0"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_task_delete", Arrays.asList("api.deleted.success", "common.task"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_worklog_add", Collections.singletonList("common.worklogadded"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_worklog_edit", Arrays.asList("api.updated.success", "sdp.requests.common.worklog"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_worklog_delete", Arrays.asList("api.deleted.success", "sdp.requests.common.worklog"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_stage_data_edit", Arrays.asList("api.updated.success", "common.stage_details"));
        HISTORY_OPERATIONS_I18N_MAP.put("APPROVAL_VERIFIED", Collections.singletonList("approval.verified"));
        HISTORY_OPERATIONS_I18N_MAP.put("WF_EXECUTION_FAILURE", Collections.singletonList("workflow.execution.failed.operation"));
        // Lists the subject label before the action label, the reverse of most two-element
        // entries.
        HISTORY_OPERATIONS_I18N_MAP.put("stage_remove", Arrays.asList("sdp.admin.change.stage", "sdp.inventory.resource.history.removed"));
    }

    /**
     * Maps a descriptive field internal name to its display i18n key. It is declared above its
     * filling block for the same ordering reason as the history map.
     */
    public static final Map<String, String> DEFAULT_PLANS_I18N_MAP = new HashMap<>();

    static {
        DEFAULT_PLANS_I18N_MAP.put("impact_details", "sdp.problem.impactdetails");
        DEFAULT_PLANS_I18N_MAP.put("roll_out_plan", "common.plan.rollout");
        DEFAULT_PLANS_I18N_MAP.put("back_out_plan", "sdp.change.backout");
        DEFAULT_PLANS_I18N_MAP.put("checklist", "common.plan.checklist");
        DEFAULT_PLANS_I18N_MAP.put("close_details", "sdp.change.closedetails");
        DEFAULT_PLANS_I18N_MAP.put(ReleaseConstants.DEVELOPMENT_PLAN, "release.plan.development");
        DEFAULT_PLANS_I18N_MAP.put(ReleaseConstants.TEST_PLAN, "release.plan.test");
        DEFAULT_PLANS_I18N_MAP.put(ReleaseConstants.TEST_ISSUES, "release.plan.test_issues");
        DEFAULT_PLANS_I18N_MAP.put(ReleaseConstants.UAT_TEST_PLAN, "release.plan.uat_test");
        // uat_issues is keyed by a literal, since no constant for it is declared in this class.
        DEFAULT_PLANS_I18N_MAP.put("uat_issues", "release.plan.uat_issues");
        DEFAULT_PLANS_I18N_MAP.put(ReleaseConstants.DEPLOYMENT_ISSUES, "release.plan.deployment_issues");
        DEFAULT_PLANS_I18N_MAP.put(ReleaseConstants.TRAINING_PLAN, "release.plan.training");
        DEFAULT_PLANS_I18N_MAP.put(ReleaseConstants.REVIEW_PLAN, "release.plan.review");
    }

    public static final String RELEASE_CUSTOM_TRIGGER_CRITERIA = "release_custom_trigger.criteria";
    public static final String RELEASE_ROLE_PLACEHOLDER_VALUES = "RELEASE_ROLE_PLACEHOLDER_VALUES";
    /**
     * ADD, UPDATE and DELETE in an unmodifiable list; GET is not among them.
     */
    public static final List<EntityOperation> CUD_OPERATIONS;

    static {
        CUD_OPERATIONS = Collections.unmodifiableList(Arrays.asList(EntityOperation.ADD, EntityOperation.UPDATE, EntityOperation.DELETE));
    }
}
