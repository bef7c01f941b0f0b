// Stand-in for the job scheduler library's JobInfoObject: what an executor is handed for one job
// (its id, input, object store and the executor kind it was queued for).
package com.calvodex.jobscheduler;

public class JobInfoObject {

    private final Long jobId;
    private final JobInput jobInput;
    private final JobInputObjectStore jobInputObjectStore;
    private final JobExecutorEnum executor;
    private final long queuedTime;

    JobInfoObject(Long jobId, JobInput jobInput, JobInputObjectStore jobInputObjectStore, JobExecutorEnum executor) {
        this.jobId = jobId;
        this.jobInput = jobInput;
        this.jobInputObjectStore = jobInputObjectStore == null ? new JobInputObjectStore() : jobInputObjectStore;
        this.executor = executor;
        this.queuedTime = System.currentTimeMillis();
    }

    public Long getJobId() {
        return jobId;
    }

    public JobInput getJobInput() {
        return jobInput;
    }

    public JobInputObjectStore getJobInputObjectStore() {
        return jobInputObjectStore;
    }

    public JobExecutorEnum getJobExecutor() {
        return executor;
    }

    public long getQueuedTime() {
        return queuedTime;
    }

    @Override
    public String toString() {
        return "JobInfoObject[id=" + jobId + ", executor=" + executor + ", input=" + jobInput + ", objects=" + jobInputObjectStore + "]";
    }
}
