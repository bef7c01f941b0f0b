/*
 * After a request is saved, tells the requester that it was received. The message text and
 * logged-in user are worked out once. When the job scheduler is running, a one-time mail
 * notification job is queued with the bean. Otherwise the synchronous notify path of
 * WorkOrderAPIUtil is called directly, with the same helpdesk and message.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handling after a request is added: the requester is told the request was received, by the mail
 * notification job when the job scheduler runs, else at once.
 */
public class WorkOrderAddAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(WorkOrderAddAPIUtil.class.getName());
	private static final WorkOrderAddAPIUtil INSTANCE = new WorkOrderAddAPIUtil();

	public static WorkOrderAddAPIUtil getInstance()
	{
		return INSTANCE;
	}

	public void invokePostDBHandlingForAdd(WorkOrder bean, EntityEvent event) throws Exception
	{
		LOGGER.log(Level.FINE, "Post-add handling of request {0}", bean.getId());
		// The user is null when the event has no originating API request, and putOpt below then
		// leaves LOGGED_IN_USER_ID out of the job input.
		Long loggedInUserId = event.request == null ? null : event.request.userId;
		// optString yields an empty subject when none is set, giving e.g. Your request "" has been
		// received with id 42.
		String operationDetail = "Your request \"" + bean.optString("subject") + "\" has been received with id " + bean.getId() + ".";
		if (JobScheduler.isJobSchedulerRunning()) {
			JSONObject input = new JSONObject().put("ENTITY_NAME", "WORKORDER").put("NOTIFY_FROM", "WorkOrderAPI").put("ENTITY_ID", bean.getId())
					.put("NOTIFY_TYPE", "Acknowledgement").put("HELPDESKID", MDHThreadLocal.getHelpdesk()).put("OPERATIONDETAIL", operationDetail)
					.putOpt("LOGGED_IN_USER_ID", loggedInUserId);
			JobInputObjectStore store = new JobInputObjectStore();
			// The bean travels in the object store under woBean rather than in the JSON input.
			store.addObject("woBean", bean);
			JobQueue.addOneTimeJobToQueue(new JobInput(input), store, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
			// Returning here keeps the synchronous path below from sending the acknowledgement a
			// second time.
			return;
		}
		WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(bean.getId(), null, "Acknowledgement", null, null,
				loggedInUserId, MDHThreadLocal.getHelpdesk(), bean, operationDetail);
	}
}
