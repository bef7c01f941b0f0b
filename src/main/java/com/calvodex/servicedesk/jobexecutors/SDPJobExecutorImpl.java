/*
 * Base class for scheduler jobs. A subclass gets the queued job through the constructor and does
 * its work in execute(). The scheduler calls one of the two callbacks when a run times out or
 * throws. Each callback records the outcome in failureState and failureCause and logs the job's id
 * and executor, with the queue time or the input.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the job executors the job scheduler runs: holds the queued job and records how a run
 * ended. Subclasses do their work in execute().
 */
public abstract class SDPJobExecutorImpl {

	private static final Logger logger = Logger.getLogger(SDPJobExecutorImpl.class.getName());

	protected final JobInfoObject jobInfoObject;
	/** How the last run of this executor ended: null while it runs, then "TIMEOUT" or "FAILED". */
	protected String failureState;
	protected Exception failureCause;

	/**
	 * A job is required so the callbacks can always log its details.
	 */
	protected SDPJobExecutorImpl(JobInfoObject jobInfoObject) {
		if (jobInfoObject == null) {
			throw new IllegalArgumentException("jobInfoObject is required");
		}
		this.jobInfoObject = jobInfoObject;
	}

	public abstract void execute() throws Exception;

	/** Called by the scheduler when execute() ran past the job time limit. */
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		// failureState is set only here and in onJobExecutionFailure; nothing in this class clears
		// it.
		failureState = "TIMEOUT";
		failureCause = toe;
		logger.log(Level.SEVERE, "Job {0} ({1}) timed out after being queued at {2}", new Object[]{jobInfoObject.getJobId(), jobInfoObject.getJobExecutor(), jobInfoObject.getQueuedTime()});
	}

	/** Called by the scheduler when execute() threw. */
	public void onJobExecutionFailure(Exception e) throws Exception {
		failureState = "FAILED";
		failureCause = e;
		logger.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " (" + jobInfoObject.getJobExecutor() + ") failed with input " + jobInfoObject.getJobInput(), e);
	}

	public JobInfoObject getJobInfoObject() {
		return jobInfoObject;
	}
}
