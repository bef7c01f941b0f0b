/*
 * Attaches itself as a java.util.logging handler to the JobScheduler and JobQueue loggers and
 * keeps every record they publish, so a test can find out when a queued job ended. A test opens it
 * before queueing, calls awaitEnd, then closes it to detach. Records can arrive from scheduler
 * threads while awaitEnd iterates, hence the copy-on-write list.
 */
package com.calvodex.servicedesk.jobexecutors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Test support: records what the job scheduler logs about queued, finished and failed jobs. */
final class JobLog extends Handler implements AutoCloseable {
	final List<LogRecord> records = new CopyOnWriteArrayList<>();
	/**
	 * Fixed logger names. Their level is lowered to FINE in the constructor, and close does not
	 * restore it.
	 */
	private final Logger[] loggers = {Logger.getLogger("com.calvodex.jobscheduler.JobScheduler"), Logger.getLogger("com.calvodex.jobscheduler.JobQueue")};

	JobLog() {
		setLevel(Level.ALL);
		for (Logger l : loggers) {
			l.setLevel(Level.FINE);
			l.addHandler(this);
		}
	}

	/** Waits up to 10 s for the scheduler's record "Job <id> done" or "Job <id> failed" of a job of the executor; returns which. */
	String awaitEnd(String executor) throws InterruptedException {
		// 100 rounds with a 100 ms sleep give the 10 s limit; "none" means no end record was seen
		// in time.
		for (int i = 0; i < 100; i++) {
			for (LogRecord queued : records) {
				// A "Queued job" record carries the job id as parameter 0 and the executor name as
				// parameter 1. Every such record for the executor is checked, so any job of that
				// executor queued while the log was open can satisfy the wait.
				if (queued.getMessage().startsWith("Queued job") && executor.equals(String.valueOf(queued.getParameters()[1]))) {
					Object id = queued.getParameters()[0];
					for (LogRecord r : records) {
						if ("Job {0} done".equals(r.getMessage()) && id.equals(r.getParameters()[0])) {
							return "done";
						}
						// Completion is matched on the message template with the id as a
						// parameter, but failure is matched on already formatted text containing
						// the id.
						if (r.getMessage().equals("Job " + id + " failed")) {
							return "failed";
						}
					}
				}
			}
			Thread.sleep(100);
		}
		return "none";
	}

	@Override
	public void publish(LogRecord record) {
		records.add(record);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		for (Logger l : loggers) {
			l.removeHandler(this);
		}
	}
}
