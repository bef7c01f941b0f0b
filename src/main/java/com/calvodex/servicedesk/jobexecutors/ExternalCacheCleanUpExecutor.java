/*
 * Job executor whose execute step does no work; its constructor only passes the job info to the
 * base executor.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;

public class ExternalCacheCleanUpExecutor extends SDPJobExecutorImpl {

    public ExternalCacheCleanUpExecutor(JobInfoObject jobInfoObject){
        super(jobInfoObject);
    }

    public void execute() throws Exception {

    }
}
