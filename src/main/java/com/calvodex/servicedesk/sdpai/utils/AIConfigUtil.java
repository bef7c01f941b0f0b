/*
 * Schedules AI training jobs for modules stored in the AI_Module table. The two startup methods
 * select module rows, switch the thread-local helpdesk to each row's portal, skip portals that are
 * retired or have an expired licence, and pass each job id to addTrainingSchedule.
 * addTrainingSchedule builds a one-time scheduler JSON for the current minute and hands it to
 * TrainingScheduler. addTrainingJob sends an existing scheduler JSON to periodic or calendar
 * scheduling, depending on its type. addInitialTraining builds a TrainingJob bean with a one-time
 * schedule and then updates or adds it through the API as the system user.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIConfigUtil {
    /**
     * Created on the first getInstance call and reused after that; the scheduling methods in this
     * class are static and do not use it.
     */
    private static AIConfigUtil confUtil = null;
    private static Logger logger = Logger.getLogger(AIConfigUtil.class.getName());

    public static AIConfigUtil getInstance() throws Exception {
        logger.entering("AIConfigUtil", "getInstance()");
        if(confUtil ==null) {
            confUtil =new AIConfigUtil();
        }
        logger.exiting("AIConfigUtil", "getInstance()");
        return confUtil;
    }

    /**
     * Add the training job as a schedule.
     * @param jobID - job id of the training job for which schedule needs to be added
     * @param  jsonObject - calendar JSON object created from scheduler json
     */
    public static void addTrainingJob(Long jobID, JSONObject jsonObject) {
        try {
            String jobClass = null;
            logger.log(Level.INFO,"scheduler json::{0}",jsonObject);
            // A missing "type" key makes get throw, and the catch below only logs it.
            Object type = jsonObject.get("type");

            // Any type other than "Periodic", "Once" included, goes to calendar scheduling under
            // the "AITrainingSchedule" name.
            if (type.equals("Periodic")) {
               TrainingScheduler.handlePeriodicScheduling(jobID,jsonObject);
            }else {
               TrainingScheduler.handleCalendarScheduling(jobID,jsonObject,"AITrainingSchedule");
            }
        } catch (Exception ex) {
            // Failures are only logged, so the caller cannot tell whether a schedule was made.
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    public static void addDefaultAITraining() throws Exception {
       Long moduleId=null;
       String action="";
       // 0 = equal, 1 = not equal
       Criteria criteria=new Criteria(Column.getColumn("AI_Module","ACTION_ENABLED"), true,0);
        // Approval prediction modules are left out here because addApprovalPredictionTraining
        // schedules them.
        criteria=criteria.and(new Criteria(Column.getColumn("AI_Module","ACTIONNAME"),AIConstants.ACTION_APPROVAL_PREDICTION,1));
        DataObject moduleDO= AIUtil.getZIAModuleDO().getDataObject("AI_Module",criteria);
        logger.log(Level.FINE,"inside add defaultaitraining::{0}",moduleDO);

        if(!moduleDO.isEmpty()) {
            Row moduleRow;
            // Saved so the finally block can put back the caller's helpdesk after the loop has
            // switched it for each row.
            Long helpdeskid = MDHThreadLocal.getHelpdesk();
            try {
                Long portalID;
                Iterator itr = moduleDO.getRows("AI_Module");
                while (itr.hasNext()) {
                    Long jobId;
                    moduleRow =(Row) itr.next();
                    moduleId = (Long) moduleRow.get("MODULEID");
                    action=(String)moduleRow.get("ACTIONNAME");
                    portalID=(Long)moduleRow.get("HELPDESKID");
                    // Set for each row before the checks below, so those calls run with that row's
                    // portal as the thread-local helpdesk.
                    MDHThreadLocal.setHelpdeskId(portalID);
                    logger.log(Level.INFO,"Training started for portalid::{0}::moduleid::{1}",new Object[]{portalID,moduleId});
                    if (!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID))) {
                        logger.log(Level.INFO,"Training started for the active portals::{0}",portalID);
                        jobId = null;
                        logger.log(Level.INFO, "action::{0}", action);
                        // Training is scheduled only when no model exists for the action and
                        // module and a job id is found; otherwise the row is only logged.
                        if (!AIUtil.modelAvailable(action,moduleId)) {
                            jobId=AIUtil.getTrainingJobID(moduleId);
                            if (jobId != null) {
                                addTrainingSchedule(jobId,"AITrainingSchedule");
                            }
                        }
                        else{
                            logger.log(Level.INFO,"Model already available");
                        }

                    }
                    else{
                        logger.log(Level.INFO,"Default training is not done for the retired/expired portal::{0}",portalID);
                    }
                }
            }
            finally
            {
                // Runs even if a row throws, so the thread never keeps the last row's portal as
                // its helpdesk.
                MDHThreadLocal.setHelpdeskId(helpdeskid);
            }
        }
    }

    public static void addApprovalPredictionTraining() throws Exception {
        Row moduleRow;
        // Comparator 0 picks only approval prediction rows. Unlike the default path, there is no
        // ACTION_ENABLED filter and no model check, so each active portal with a job id is
        // scheduled.
        Criteria criteria=new Criteria(Column.getColumn("AI_Module","ACTIONNAME"), AIConstants.ACTION_APPROVAL_PREDICTION,0);
        DataObject moduleDO= AIUtil.getZIAModuleDO().getDataObject("AI_Module",criteria);
        logger.log(Level.FINE,"inside add ApprovalPredictionTraining::{0}",moduleDO);

        if(!moduleDO.isEmpty()) {
            Long helpdeskid = MDHThreadLocal.getHelpdesk();
            try {
                Iterator itr = moduleDO.getRows("AI_Module");
                while (itr.hasNext()) {
                    moduleRow = (Row) itr.next();
                    Long moduleId = (Long) moduleRow.get("MODULEID");
                    Long portalID=(Long)moduleRow.get("HELPDESKID");
                    MDHThreadLocal.setHelpdeskId(portalID);
                    if (!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID))) {
                        logger.log(Level.INFO,"Approval Prediction training started for the active portal::{0}",portalID);
                        Long jobId = AIUtil.getTrainingJobID(moduleId);
                        if (jobId != null) {
                            addTrainingSchedule(jobId,"AITrainingSchedule");
                            logger.log(Level.INFO,"Approval Prediction training is scheduled during startup");
                        }
                    }
                    else{
                        logger.log(Level.INFO,"Approval Prediction training is not done for the retired/expired portal::{0}",portalID);
                    }
                }
            }
            finally
            {
                MDHThreadLocal.setHelpdeskId(helpdeskid);
            }
        }
    }

    /**
     * Schedules the job once at the current local time. For example, a call at 9:07 sends type
     * "Once", today's date as dd-MM-yyyy, hour 9 and minutes 7.
     */
    public static void addTrainingSchedule(Long jobId,String scheduleName) throws Exception{
        JSONObject scheduler = new JSONObject();
        SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calInsta = Calendar.getInstance();
        Date date = calInsta.getTime();
        scheduler.put("type","Once");
        scheduler.put("date",dateFormater.format(date));
        scheduler.put("hour",date.getHours());
        scheduler.put("minutes",date.getMinutes());
        TrainingScheduler.handleCalendarScheduling(jobId,scheduler,scheduleName);
    }

    public static void addInitialTraining(Long moduleId) throws Exception
    {
        logger.log(Level.INFO,"inside addinitialtr::");
        Long jobId=null;
        // Read before the try block, so a failure to read or convert this property reaches the
        // caller instead of being logged.
        Long rowCount=Long.valueOf(AIUtil.getAIProperty("max_limit_create"));
        SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calInsta = Calendar.getInstance();
        // Looked up before the null check below, so moduleId is passed to getTrainingJobID even
        // when it is null.
        jobId=AIUtil.getTrainingJobID(moduleId);
        logger.log(Level.INFO,"jobid ::{0}",jobId);
        if(moduleId!=null) {
            try {
                Long systemUser = HdServiceDeskUtil.getInstance().getSystemUser();
                Date date = calInsta.getTime();
                TrainingJob trainingJob = (TrainingJob) EntityBeanObject.getNewBeanObject(Entity.getByName(AIConstants.ENTITY_TRAINING_JOB));
                trainingJob.setModule(moduleId);
                trainingJob.setName(AIConstants.DEFAULT_TRAINING);
                trainingJob.setRows(rowCount);
                JSONObject scheduler = new JSONObject();
                scheduler.put("type", "Once");
                scheduler.put("date", dateFormater.format(date));
                scheduler.put("hour", date.getHours());
                scheduler.put("minutes", date.getMinutes());
                trainingJob.put("scheduler", scheduler);
                logger.log(Level.INFO, "trainingjob::{0}", trainingJob);

                // If the module already has a job, that job is updated with the new rows and
                // schedule; otherwise a new job is added. Both calls run as the system user.
                if (jobId != null) {
                    SDPAPIUtil.invokeAPICall(AIConstants.ENTITY_TRAINING_JOB, jobId, EntityOperation.UPDATE, trainingJob, null, null, true, systemUser, false, null);
                    logger.log(Level.INFO, "training updated successfully::");
                } else {
                    SDPAPIUtil.invokeAPICall(AIConstants.ENTITY_TRAINING_JOB, null, EntityOperation.ADD, trainingJob, null, null, true, systemUser, false, null);
                    logger.log(Level.INFO, "training added successfully::");
                }
            }catch (Exception ex){logger.log(Level.SEVERE,ex.getMessage());}
        }
    }

}
