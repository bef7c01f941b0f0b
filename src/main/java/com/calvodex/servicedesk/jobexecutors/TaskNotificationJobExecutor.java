/*
 * Runs a queued task notification: execute reads the entity bean under "task_eob" and the list of
 * notification kinds under "notTypes" from the job's input store. It passes both to
 * NotificationUtil, with null as the second argument.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.ArrayList;

/**
 * The task-notification job that WorklogListener queues: sends the worklog's notifications (the
 * "task_eob" bean and the "notTypes" kinds in the job's object store), as the listener does inline
 * when the scheduler is not running.
 */
public class TaskNotificationJobExecutor extends SDPJobExecutorImpl {

    public TaskNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    /**
     * The cast is unchecked; a "notTypes" value that is not an ArrayList throws a
     * ClassCastException, which fails the run.
     */
    @SuppressWarnings("unchecked")
    public void execute() throws Exception {
        JobInputObjectStore store = jobInfoObject.getJobInputObjectStore();
        EntityBeanObject eob = (EntityBeanObject) store.getObject("task_eob");
        ArrayList<String> notTypes = (ArrayList<String>) store.getObject("notTypes");
        NotificationUtil.getInstance().sendNotification(eob, null, notTypes);
    }
}
