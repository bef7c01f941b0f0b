/*
 * Keeps worklog records consistent around their database writes. Before an add or update it
 * derives a plain, HTML-encoded short_description from the description, and before a delete it
 * runs a timesheet check on MSP or SCP setups. After an add it either sends a notification to the
 * task owner or, for request worklogs, records the first response time and copies the worklog to
 * linked requests. After an update it only refreshes the response time. Timesheet post-processing
 * runs after any event once timesheets are enabled both in the flags and in the timesheet
 * configuration.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogListener implements EntityListener
{
    private static final Logger LOGGER = Logger.getLogger(WorklogListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        WorklogBean worklogBean = (WorklogBean) event.new_beanobj;
        if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE))
        {
            String description = worklogBean.optString("description");
            // optString gives an empty string for a missing key, so a worklog without a
            // description gets no new short_description.
            if(!"".equals(description)){
                // Break tags are swapped for the placeholder br2br before the markup is stripped,
                // so they survive, and are restored as <br/> after encoding; for example "a<br/>b"
                // becomes "abr2brb" and ends as "a<br/>b", while other markup is dropped and
                // special characters are escaped. Only lower-case br tags match the pattern.
                String shortDescription = HtmlParser.getInstance().getPlainTextFromHtml(description.replaceAll("<br\\s*/?>", "br2br"));
                shortDescription = IAMEncoder.encodeHTML(shortDescription).replaceAll("br2br", "<br/>");
                worklogBean.put("short_description", shortDescription);
            }
        }
        if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
            if (event.getType().equals(EventType.DELETE))
            {
                // Only deletes are checked here; the method receives the whole event, and its
                // return value is not read.
                TimesheetUtil.getInstance().isAllowedToDeleteWorklog(event);
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        NavigationInfo navigationInfo = event.getNavigationInfo();
        String parentEntityName = navigationInfo.getParentEntity().getName();
        WorklogBean worklogBean = (WorklogBean) event.new_beanobj;

        if (event.getType().equals(EventType.ADD))
        {
            // Parents of any entity derived from base_task, not only base_task itself, take the
            // notification path.
            if (navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))) 
    	    {
    	    	ArrayList<String> notifyTypes = new ArrayList<>();
    	    	notifyTypes.add("Notify_Task_Worklog");
    	    	EntityBeanObject taskEntityBeanObject = (EntityBeanObject)worklogBean.getParentObject(parentEntityName);
    	    	// get throws if the task has no owner key at all; an owner that holds JSON null
    	    	// skips the notification, compared by identity against the org.json NULL sentinel.
    	    	if(taskEntityBeanObject.get("owner")!=JSONObject.NULL)
    	    	{
    	    		triggerJobExecutor(taskEntityBeanObject, notifyTypes);
    	    	}
    	    	
    	    }
    	    else if("request".equals(parentEntityName))
            {
                updateRequestRespondedTime(navigationInfo, worklogBean);
                JSONObject parentObj = (JSONObject)worklogBean.getParentObject("request");
                // has_linked_requests must be present. add_time_for_linked_requests is read only
                // when the first flag is true, and getBoolean throws if a key it reads is missing.
                if(parentObj.getBoolean("has_linked_requests") && worklogBean.getBoolean("add_time_for_linked_requests"))
                {
                	// Fetches the request's link list as the current API user; each entry is
                	// expected to hold a linked_request object with an id.
                	APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request", navigationInfo.getParentId(), "/requests/"+ navigationInfo.getParentId() +"/_link_requests", EntityOperation.GET, null , APIContext.getAPIRequest().userId , "link_requests" , null , Boolean.valueOf(true),Boolean.valueOf(true) , Boolean.valueOf(false), Boolean.valueOf(false) , null , Boolean.FALSE );
                	JSONObject[] linkedReqArr = ((JSONObject[]) apiReq.result.er.getData());
        			for(int i=0; i<linkedReqArr.length ; i++)
        			{
        				Long linkedReqID = linkedReqArr[i].getJSONObject("linked_request").getLong("id");
        				try
        				{
        					HashMap forLinkedReq = new HashMap();
                            forLinkedReq.put("isFromLinkedRequest",true);
                            // The same bean is re-pointed at each linked request before each add,
                            // so after the loop its request field names the last linked request.
                            worklogBean.putOpt("request", new JSONObject().put("id",linkedReqID)); 
        					SDPAPIUtil.invokeAddAPI("request_worklog", "/requests/"+ linkedReqID +"/worklogs", worklogBean, null, false, false, false, false, forLinkedReq,false, false);
        				}
        				catch(SDPAPIException ex)
        				{
                            // Error 4002, logged as the user not being allowed to add a worklog,
                            // is skipped so the other linked requests still get the worklog; any
                            // other error is rethrown, which ends the loop and the listener.
                            if(4002 != ex.getErrorCode()){
                            	throw ex;
                            }
                            LOGGER.log(Level.INFO, "User not allowed to add worklog to request ID : {0}", linkedReqID);
        				}
        			}
                }
            }
        }
        else if (event.getType().equals(EventType.UPDATE))
        {
            if("request".equals(parentEntityName))
            {
                updateRequestRespondedTime(navigationInfo, worklogBean);
            }
        }
        // Unlike the before-event check, this one also needs the timesheet setting is_enabled to
        // be exactly "true", and it runs for every event type, deletes included.
        if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && "true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) {
            TimesheetUtil.getInstance().handleTimeSheetPostWorklogDBEvent(event, navigationInfo, parentEntityName, worklogBean);
        }
    }

    /*
     * Sets the request's responded time when the worklog marks the first response
     */
    private void updateRequestRespondedTime(NavigationInfo navigationInfo, WorklogBean inputJSON) throws Exception
    {
        // Both the worklog's mark_first_response flag and the Respondedtime_Through_WorkLog
        // setting under Request, compared case-insensitively, must hold.
        if(inputJSON.optBoolean("mark_first_response") && GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request").equalsIgnoreCase("true"))
        {
            // optJSONObject returns null when the key is absent or holds JSON null. The time is set
            // only when none exists yet, so a later worklog never overwrites the first response.
            JSONObject respondedTime = ((JSONObject)inputJSON.getParentObject("request")).optJSONObject("responded_time");
            if(respondedTime == null)
            {
                JSONObject inputData = new JSONObject();
                JSONObject dateValue = new JSONObject();
                // Sent as {"responded_time":{"value":<epoch millis>}}, using the current server
                // time.
                dateValue.put("value", System.currentTimeMillis());
                inputData.put("responded_time", dateValue);
                SDPAPIUtil.invokeAPICall("request", navigationInfo.getParentId(), EntityOperation.UPDATE, inputData, null, Boolean.valueOf(true), null);
            }
        }
    }
    
    /**
     * When the scheduler is running, queues a one-time TASK_NOTIFICATION_JOB and passes the task
     * bean and the notify types in its object store under task_eob and notTypes. Otherwise it
     * sends the notification inline.
     */
    private void triggerJobExecutor(EntityBeanObject eob,ArrayList<String> notTypes)
	 {
		 try{
			 
			 if(JobScheduler.isJobSchedulerRunning())
			 {
				 JSONObject jsonObject = new JSONObject();
		  		 jsonObject.put("ENTITY_NAME", "Worklog");
			 	 jsonObject.put("NOTIFY_FROM", "WorklogAPI");
		    	 JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
		    	 jobInputObjectStore.addObject("task_eob", eob);
		    	 jobInputObjectStore.addObject("notTypes", notTypes);
		    	 JobInput jobInput = new JobInput(jsonObject);
		    	 JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TASK_NOTIFICATION_JOB);
			 }
			 else
			 {
				 NotificationUtil.getInstance().sendNotification(eob, null, notTypes);
			 }
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }

	
	 }
}
