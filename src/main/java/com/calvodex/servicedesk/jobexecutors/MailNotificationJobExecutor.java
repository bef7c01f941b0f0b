/*
 * Runs a queued notification job by reading its JSON input and object store, then calling one
 * notification routine. The routine is chosen first by ENTITY_NAME and, only when no entity
 * matches, by NOTIFY_FROM. A set EXECUTE_USING_ACTION_DISPATCHER flag bypasses that routing and
 * hands the whole input to a module's workflow-rule helper. Work-order jobs branch again on
 * NOTIFY_FROM, each branch pulling different beans or DataObjects from the store before one common
 * notify call. The timeout and failure callbacks only log at SEVERE and defer to the parent class.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailNotificationJobExecutor extends SDPJobExecutorImpl
{
    /**
     * Instance field rather than static, so each executor holds its own reference; the log
     * category is this class's name.
     */
    Logger logger = Logger.getLogger(MailNotificationJobExecutor.class.getName());
    public MailNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
        logger.log(Level.FINE,"Constructor called with jobInfoObject: {0}", this.jobInfoObject);
    }

    @Override
    public void execute() throws Exception {
        logger.log(Level.INFO,"Started processing job Id::{0}", jobInfoObject.getJobId());
        logger.log(Level.FINE,"jobInfoObject: {0}" , jobInfoObject);
        JobInput jobInput = jobInfoObject.getJobInput();
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
        JSONObject jobInputJSONObject = jobInput.toJSONObject();
        logger.log(Level.FINE,"execute:::jobInput: {0}; jobInputObjectStore: {1}",new Object[]{jobInput,jobInputObjectStore});
        // optLong yields 0 when USER_ID is absent or not numeric, and that 0 is turned into null
        // below so callees receive no user instead of id 0.
        Long userId = jobInputJSONObject.optLong("USER_ID");
        if (userId == 0) {
            userId = null;
        }
        // optBoolean yields false when the key is missing, so ordinary jobs fall through to the
        // entity routing.
        Boolean executeUsingActionDispatcher = jobInputJSONObject.optBoolean("EXECUTE_USING_ACTION_DISPATCHER");
        if (executeUsingActionDispatcher) {
            String module = jobInputJSONObject.optString("EXECUTOR_MODULE");
            // If no helper exists for the module, the Optional is empty and nothing is sent.
            WorkFlowRuleUtil.getInstance(module).ifPresent(workFlowRuleUtil -> workFlowRuleUtil.executeNotificationActionJob(jobInputJSONObject));
            // Returning here also skips the success log at the end of the method.
            return;
        }
        // Every opt* read returns an empty string or 0 when the key is missing, so none of these
        // lines throws on sparse input.
        String entityName = jobInputJSONObject.optString("ENTITY_NAME");
        Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
        String notificationType = jobInputJSONObject.optString("NOTIFY_TYPE");
        String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
        Long helpdeskId= jobInputJSONObject.optLong("HELPDESKID");
        String updateRequestProperties = jobInputJSONObject.optString("UPDATED_REQUEST_PROPERTIES");
        // Entity checks come before the NOTIFY_FROM checks, so a WORKORDER job with NOTIFY_FROM
        // SPACEUTIL still takes this branch.
        if ("WORKORDER".equals(entityName)) {
            // Unlike the other work-order branches, userId goes in the slot the others fill with
            // LOGGED_IN_USER_ID, and the second argument is null.
            if ("QUEUEUTIL".equals(notifyFrom)) {
                String operationDetail = jobInputJSONObject.optString("OPERATIONDETAIL");
                Map<String, Object> inputData = new HashMap<>();
                inputData.put("UPDATED_REQUEST_PROPERTIES",jobInputJSONObject);
                WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(entityId, null, notificationType, null, inputData, userId, helpdeskId, null, operationDetail);
            }
            else if ("WORKORDERUTIL".equals(notifyFrom)) {
                // The store entry must be a Map or the cast throws ClassCastException; a missing
                // entry stays null and the put below is skipped.
                Map<String, Object> notifyInput = (Map<String, Object>) jobInputObjectStore.getObject("Notification_Input");
                // This writes into the stored map itself, so the notify call sees the added key.
                if (updateRequestProperties != null && notifyInput != null) {
                    notifyInput.put("UPDATED_REQUEST_PROPERTIES", updateRequestProperties);
                }
                String operationDetail = jobInputJSONObject.optString("OPERATIONDETAIL");
                NotificationBean notificationBean = null;
                // CONV_DO is optional; without it the notification bean stays null.
                if((DataObject)jobInputObjectStore.getObject("CONV_DO") != null){
                    notificationBean = WorkOrderAPIUtil.getInstance().getNotifyBeanBasedOnDO((DataObject) jobInputObjectStore.getObject("CONV_DO"));
                }
                // LOGGED_IN_USER_ID defaults to 0 when absent.
                WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(entityId, userId, notificationType, notificationBean, notifyInput, jobInputJSONObject.optLong("LOGGED_IN_USER_ID"), helpdeskId, null, operationDetail);
            }
            else {
                // Any other NOTIFY_FROM value lands here, including an empty one.
                Map<String, Object> notifyInput = (Map<String, Object>) jobInputObjectStore.getObject("Notification_Input");
                if (updateRequestProperties != null && notifyInput != null) {
                    notifyInput.put("UPDATED_REQUEST_PROPERTIES", updateRequestProperties);
                }
                // Both beans are read as stored; null passes straight through, and an object of
                // the wrong type throws on the cast.
                WorkOrder woBean = (WorkOrder) jobInputObjectStore.getObject("woBean");
                NotificationBean notificationBean = (NotificationBean) jobInputObjectStore.getObject("notifyBean");
                helpdeskId = jobInputJSONObject.optLong("HELPDESKID");
                String operationDetail = jobInputJSONObject.optString("OPERATIONDETAIL");
                // This is the only work-order branch that passes a WorkOrder bean to the notify
                // call.
                WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(entityId, userId, notificationType, notificationBean, notifyInput, jobInputJSONObject.optLong("LOGGED_IN_USER_ID"), helpdeskId, woBean, operationDetail);
            }
        }
        else if ("TIMESHEET".equals(entityName)) {
            logger.log(Level.INFO,"Executing the job Id:: {0}; notifyFrom: {1}", new Object[]{jobInfoObject.getJobId(), notifyFrom});
            DataObject timeSheetDo = (DataObject) jobInputObjectStore.getObject("TIMESHEET_DO");
            TimesheetUtil.getInstance().notifyOnTimeSheet(entityId, userId, notificationType, timeSheetDo, jobInputJSONObject.optLong("LOGGED_IN_USER_ID"));
        }
        else if ("ANNOUNCEMENT".equals(entityName)) {
            // getJSONObject throws JSONException when ANNOUNCEMENT_OBJ is missing, unlike the opt
            // reads, and that aborts the job.
            JSONObject announcementObj=jobInputJSONObject.getJSONObject("ANNOUNCEMENT_OBJ");
            // A missing email_ids array gives null, which is passed on unchanged.
            JSONArray emailID=announcementObj.optJSONArray("email_ids");
            AnnouncementUtil.getInstance().mailUser(emailID, announcementObj);
        }
        else if ("NOTES".equals(entityName)) {
            DataObject notesDO = (DataObject) jobInputObjectStore.getObject("NotesDO");
            String toAddress = jobInputJSONObject.optString("MENTION_EMAILS");
            JSONObject extraParams = jobInputJSONObject.optJSONObject("MENTION_EXTRA_PARAM");
            String parentEntity = jobInputJSONObject.optString("PARENT_ENTITY");
            Long parentEntityId = jobInputJSONObject.optLong("PARENT_ENTITY_ID");
            String template = jobInputJSONObject.optString("NOTIFY_TEMPLATE");
            String baseTable = jobInputJSONObject.optString("BASE_TABLE");
            String noteEntity = jobInputJSONObject.optString("NOTE_ENTITY");
            // The mention e-mail is sent first, then the tech-space notification below, both
            // through the helper chosen by PARENT_ENTITY.
            NotesAPIUtil.getInstance(parentEntity).sendImmediateMentionNotification(template, toAddress,"E-Mail", notesDO, extraParams, parentEntity, parentEntityId, baseTable, Entity.getByName(noteEntity));
            String notifyType = NotesAPIUtil.getInstance(parentEntity).getNotifyTypeForDynamicNotification(parentEntity);
            String module = NotesAPIUtil.getInstance(parentEntity).getModuleNameForDynamicNotification(parentEntity);
            JSONArray mentionUsers = jobInputJSONObject.optJSONArray("MENTION_USERS");
            // Copies the JSON id array into a list, so [5,7] becomes [5L,7L]; a missing or empty
            // array yields an empty list, and a non-numeric element makes getLong throw.
            ArrayList<Long> mentions = new ArrayList<>();
            if (mentionUsers != null && mentionUsers.length() > 0) {
                for (int i = 0; i < mentionUsers.length(); i++) {
                    mentions.add(mentionUsers.getLong(i));
                }
            }
            NotesAPIUtil.getInstance(parentEntity).sendTechSpaceNotification(notifyType, module, parentEntityId, mentions);
        }
        else if ("integration_key".equals(entityName)) {
            IntegrationKeyUtil.getInstance().sendIntegrationKeyEmailNotification(jobInputJSONObject);
        }
        else if ("SPACEUTIL".equals(notifyFrom)) {
            String toUsers = jobInputJSONObject.optString("TO_ADDRESS");
            EntityBeanObject eob = (EntityBeanObject) jobInputObjectStore.getObject("BeanObject");
            JSONArray diffFieldArr = (JSONArray) jobInputObjectStore.getObject("DiffFieldArray");
            SpaceUtil.sendNotificationToSupervisors(entityId, entityName, eob, notificationType, toUsers, diffFieldArr);
        }
        else if ("ZIA".equals(notifyFrom) && "APPROVAL_ACKNOWLEDGEMENT".equals(notificationType)) {
            ApprovalMailHandler.getInstance().sendApprovalAcknowledgement(jobInputJSONObject);
        }
        // This line is also reached when no branch matched, so such a job logs success without
        // sending anything.
        logger.log(Level.INFO,"Successfully executed the job Id:: {0}; notifyFrom: {1}", new Object[]{jobInfoObject.getJobId(), notifyFrom});
    }

    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception{
        logger.log(Level.SEVERE,"onJobExecutionTimeOut handling for the jobId: {0}",jobInfoObject.getJobId());
        super.onJobExecutionTimeOut(toe);
    }

    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        logger.log(Level.SEVERE,"onJobExecutionFailure for JobId:: {0}", jobInfoObject.getJobId());
        super.onJobExecutionFailure(e);
    }
}
