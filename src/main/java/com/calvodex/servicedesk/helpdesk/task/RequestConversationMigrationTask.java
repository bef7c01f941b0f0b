/*
 * Sets a deadline from the task property, then hands itself to the UDF migration, where
 * isTimeLimitExceeded reports the budget. stopTask only raises a flag that the same check reads.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task that runs the request data migration (request UDF values, portal by portal) within
 * a time budget: the task property "time_limit_minutes" (default 60). Work left when the budget is
 * spent, or when the engine stops the task, is taken up by the next run.
 */
public class RequestConversationMigrationTask implements Task {

	private static final Logger logger = Logger.getLogger(RequestConversationMigrationTask.class.getName());
	private static final long DEFAULT_LIMIT_MINUTES = 60;

	/**
	 * Volatile because stopTask and the check may run on other threads than executeTask. Before
	 * any run the deadline is never reached, so only a stop makes the check true.
	 */
	private volatile long deadline = Long.MAX_VALUE;
	private volatile boolean stopped;

	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		long limit = DEFAULT_LIMIT_MINUTES;
		Object prop = taskContext == null ? null : taskContext.getProperty("time_limit_minutes");
		if (prop != null) {
			// A value that is not a whole number throws NumberFormatException out of executeTask
			// before the migration starts.
			limit = Long.parseLong(String.valueOf(prop));
		}
		// Cleared so that a stop from an earlier run does not end this one at once.
		stopped = false;
		// For example, a limit of 30 minutes puts the deadline 1,800,000 ms from now.
		deadline = System.currentTimeMillis() + limit * 60_000L;
		logger.log(Level.INFO, "Request migration started with a limit of {0} minutes", limit);
		new RequestUDFMigrationTask().startRequestUDFMigration(this);
		logger.log(Level.INFO, "Request migration run finished; time limit exceeded: {0}", isTimeLimitExceeded());
	}

	@Override
	public void stopTask() throws Exception {
		stopped = true;
	}

	/** True once the run's time budget is spent or the task was stopped. */
	public boolean isTimeLimitExceeded() {
		return stopped || System.currentTimeMillis() > deadline;
	}
}
