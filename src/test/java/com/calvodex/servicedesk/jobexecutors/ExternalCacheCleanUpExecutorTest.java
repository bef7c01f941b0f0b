/*
 * Queues one EXTERNAL_CACHE_CLEANUP_JOB with an empty input on the scheduler that
 * ApiTestSupport.startFresh starts. It then uses JobLog to wait up to ten seconds for the
 * scheduler's log record saying the job ended.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ExternalCacheCleanUpExecutor queued through JobQueue on the scheduler that the server starts. */
class ExternalCacheCleanUpExecutorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void queuedCleanUpJobRuns() throws Exception {
		// JobLog is opened before queueing so that the "Queued job" record is captured. Closing it
		// detaches its handlers.
		try (JobLog log = new JobLog()) {
			JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject()), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_CACHE_CLEANUP_JOB);
			assertEquals("done", log.awaitEnd("EXTERNAL_CACHE_CLEANUP_JOB"));
		}
	}
}
