// Stand-in for the job scheduler library's JobExecutorEnum: each kind of job and the name of the
// executor class that runs it (own classes, loaded by name when a job of that kind runs).
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {

    WORKFLOW_JOB("com.calvodex.servicedesk.jobexecutors.WorkflowJobExecutor"),
    CHANGE_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.ChangeNotificationJobExecutor"),
    MAIL_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.MailNotificationJobExecutor"),
    EXTERNAL_CACHE_CLEANUP_JOB("com.calvodex.servicedesk.jobexecutors.ExternalCacheCleanUpExecutor"),
    TASK_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.TaskNotificationJobExecutor");

    private final String executorClassName;

    JobExecutorEnum(String executorClassName) {
        this.executorClassName = executorClassName;
    }

    public String getExecutorClassName() {
        return executorClassName;
    }
}
