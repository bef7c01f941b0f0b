// Stand-in for the job scheduler library's JobQueue: puts a job on the in-process JobScheduler,
// which runs it with the executor its JobExecutorEnum names.
package com.calvodex.jobscheduler;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobQueue {

    private static final Logger LOGGER = Logger.getLogger(JobQueue.class.getName());
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    private JobQueue() {
    }

    /** Queues a job that runs once; returns its id. Throws IllegalStateException when the scheduler is not running. */
    public static Long addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore jobInputObjectStore, JobExecutorEnum executor) {
        if (executor == null) {
            throw new IllegalArgumentException("No executor given for the job");
        }
        JobInfoObject job = new JobInfoObject(NEXT_ID.incrementAndGet(), jobInput == null ? new JobInput(null) : jobInput, jobInputObjectStore, executor);
        JobScheduler.submit(job);
        LOGGER.log(Level.FINE, "Queued job {0} for {1}", new Object[]{job.getJobId(), executor});
        return job.getJobId();
    }
}
