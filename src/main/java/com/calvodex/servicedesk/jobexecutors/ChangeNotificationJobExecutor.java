/*
 * Runs a queued notification job for Change records, reading the entity, user and notify settings
 * from the job's JSON input and larger objects from its object store. NOTIFY_FROM chooses the
 * path. A project-association notice goes to ProjectChangeAssociationUtil. The
 * ProblemAndChangeUtil path sends mail or SMS, then stamps and saves the stored notification rows.
 * Any other value sends through notifyAndPopulateDo and records the outgoing message. Jobs for
 * other entity names only log. Timeouts and failures are logged and then handed to the base
 * executor.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeNotificationJobExecutor extends SDPJobExecutorImpl {

    Logger logger = Logger.getLogger(ChangeNotificationJobExecutor.class.getName());

    public ChangeNotificationJobExecutor(JobInfoObject jobInfoObject){
        super(jobInfoObject);
    }

    public void execute() throws Exception {
        logger.log(Level.FINE, "Started processing job: {0};",new Object[]{jobInfoObject.getJobId()});
        JobInput jobInput = jobInfoObject.getJobInput();
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
        JSONObject jobInputJSONObject = jobInput.toJSONObject();
        String entityName = jobInputJSONObject.optString("ENTITY_NAME");
        // optLong yields 0 for a missing key, so a USER_ID of 0 is turned into null to mean no
        // user.
        Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
        Long userId = jobInputJSONObject.optLong("USER_ID");
        if (userId == 0) {
            userId = null;
        }
        String notificationType = jobInputJSONObject.optString("NOTIFY_TYPE");
        String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");

        if ("Change".equals(entityName)){
            if("ProjectChangeAssociationUtil".equals(notifyFrom)){
                String emailId = jobInputJSONObject.optString("EMAIL_ID");
                // These object-store keys and types must match what the enqueuing code stored, or
                // the casts fail.
                ProjectForm projectForm = (ProjectForm) jobInputObjectStore.getObject("ProjectForm");
                DataObject changeDO = (DataObject) jobInputObjectStore.getObject("Change_DO");
                ProjectChangeAssociationUtil.getInstance().sendChangeNotification(entityId, projectForm, notificationType, changeDO, emailId);
            }
            else if("ProblemAndChangeUtil".equals(notifyFrom)){
                // The Data map uses camelCase keys here; sendPartial must be present as a Boolean,
                // since the cast unboxes it.
                HashMap data = (HashMap) jobInputObjectStore.getObject("Data");
                String messageId = null;
                // A NOTIFY_TYPE other than mail or sms leaves messageId null, so nothing is saved.
                if("mail".equals(notificationType)) {
                    messageId = NotificationFactory.getInstance().sendMailNotification(null, (String)data.get("toAddress"), (String)data.get("title"), (String)data.get("subject"), (String)data.get("ccAddress"), null, (String)data.get("contentType"), null, null, null, null, null, (String)data.get("module"), (Long)data.get("entityID"), (boolean)data.get("sendPartial"));
                }
                else if("sms".equals(notificationType)){
                    messageId = NotificationFactory.getInstance().sendSMSNotification((String)data.get("module"), (Long)data.get("entityID"), (String)data.get("toAddress"), (String)data.get("title"), (String)data.get("subject"), (Long)data.get("userID"));
                }
                // The stored notification rows are updated and persisted only after a message ID
                // comes back from sending.
                if(messageId != null){
                    Row notifyRow = (Row)data.get("notifyRow");
                    DataObject notifyDO = (DataObject)data.get("notifyDO");
                    notifyRow.set("MESSAGEID", messageId);
                    // The send time is stored in milliseconds.
                    long currentTime = System.currentTimeMillis();
                    notifyRow.set("NOTIFICATIONDATE", Long.valueOf(currentTime));
                    String title = notifyRow.get("NOTIFICATIONTITLE").toString();
                    // Global variables in the title and description are resolved before saving;
                    // the two replace calls differ only in the last flag.
                    title = com.calvodex.servicedesk.common.util.GlobalVariablesUtil.replace(title, false, false);
                    notifyRow.set("NOTIFICATIONTITLE",title);
                    notifyDO.updateRow(notifyRow);

                    // The description row is expected in the same DataObject as the notification
                    // row.
                    Row descRow = notifyDO.getRow("NotificationToDesc");
                    String description = descRow.get("DESCRIPTION").toString();
                    description = com.calvodex.servicedesk.common.util.GlobalVariablesUtil.replace(description, false, true);
                    descRow.set("DESCRIPTION",description);
                    notifyDO.updateRow(descRow);
                    // The updated rows are persisted only after both the title and the description
                    // have been replaced.
                    notifyDO = ResourcesUtil.getInstance().add(notifyDO);
                }
            }
            else{
                // The fallback path reads lowercase keys, and passes the job input's userId as the
                // sender, which may be null.
                HashMap data = (HashMap) jobInputObjectStore.getObject("Data");
                notifyAndPopulateDo((String)data.get("mode"), (String)data.get("module"), (Long)data.get("entityid"), (String)data.get("toaddress"),
                        (String)data.get("ccaddress"), (String)data.get("subject"), (String)data.get("content"), userId,
                        (String)data.get("contenttype"), (String)data.get("notifyTemplate"), (boolean)data.get("sendpartial"));
            }
        }
        logger.log(Level.FINE, "Successfully executed the job Id: {0}; notifyFrom: {1}",new Object[]{jobInfoObject.getJobId(), notifyFrom});
    }

    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        // Logged at SEVERE before the base executor applies its own timeout handling.
        logger.log(Level.SEVERE, "Handling onJobExecutionTimeOut for jobId: {0}", jobInfoObject.getJobId());
        super.onJobExecutionTimeOut(toe);
    }

    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        logger.log(Level.SEVERE, "Handling onJobExecutionFailure for JobId: {0}", jobInfoObject.getJobId());
        super.onJobExecutionFailure(e);
    }

    /**
     * Sends by email when mode is exactly "E-Mail", using the system user, and by SMS for any
     * other mode. A message ID from either send is recorded as an outgoing notification. Every
     * exception is printed and swallowed, so the job does not fail on send errors.
     */
    private void notifyAndPopulateDo(String mode, String module, Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID, String contentType, String notifyType, boolean sendPartial) throws Exception{
        try {
            String messageId = null;
            if(mode.equals("E-Mail")){
                messageId = NotificationFactory.getInstance().sendMailNotification(null, toAddress, subject, content, ccAddress, null, contentType, null, ServiceDeskUtil.getInstance().getSystemUser(), null, null, null, module, entityID, sendPartial);
            }
            else {
                messageId = NotificationFactory.getInstance().sendSMSNotification(module, entityID, toAddress, subject, content, senderID);
            }
            if(messageId != null){
                // The same subject, content, addresses and module data that were sent are
                // recorded, tagged with the notify type and message ID.
                final OutgoingMail mail = new OutgoingMailBuilder().setSenderId(senderID).setTitle(subject).setDescription(content).setNotificationType(notifyType).setMessageId(messageId).setToAddress(toAddress).setCcAddress(ccAddress).setModule(module).setModuleId(entityID).buildForNotification();
                NotificationFactory.getInstance().populateNotificationWithModule(mail);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
