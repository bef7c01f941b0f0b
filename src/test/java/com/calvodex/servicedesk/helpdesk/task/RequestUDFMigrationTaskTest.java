/*
 * Starts the request UDF migration through RequestConversationMigrationTask on the task engine,
 * then checks its completion flags and its data. flag reads a PARAMVALUE of the
 * RequestUDFMigration category in GlobalConfig. The test polls IS_COMPLETED until it reads "true"
 * and then checks that request 9001's old value moved into WorkOrderUDFValues and that
 * WorkOrder_Fields was emptied.
 */
package com.calvodex.servicedesk.helpdesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request UDF migration run by the task engine (RequestConversationMigrationTask -> RequestUDFMigrationTask). */
class RequestUDFMigrationTaskTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	private static String flag(String parameter) throws Exception {
		DataObject dobj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestUDFMigration", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)));
		// String.valueOf turns a missing value into "null", so the polling loop keeps waiting
		// instead of failing.
		return String.valueOf(dobj.getFirstRow("GlobalConfig").get("PARAMVALUE"));
	}

	@Test
	void migratesOldValuesAndFlagsThePortal() throws Exception {
		// The conversation migration task is scheduled, not the UDF task, because the UDF
		// migration runs as the next step after it.
		TaskEngine.getInstance().scheduleOnce(RequestConversationMigrationTask.class.getName(), new TaskContext("RequestUDFMigrationTest", null, null, null, null), 0, TimeUnit.SECONDS);
		// Waits up to about five seconds. The assertions below still run if the flag never turns
		// "true".
		for (int i = 0; i < 50 && !"true".equals(flag("IS_COMPLETED")); i++) {
			Thread.sleep(100);
		}
		// The portal flag must be set as well as the overall flag.
		assertEquals("true", flag("IS_COMPLETED_FOR_PORTAL"));
		assertEquals("true", flag("IS_COMPLETED"));
		DataObject migrated = DataAccess.get("WorkOrderUDFValues", new Criteria(Column.getColumn("WorkOrderUDFValues", "WORKORDERID"), 9001L, QueryConstants.EQUAL));
		// Request 9001's old value now sits in UDF_CHAR1 of the new values table.
		assertEquals("AT-1001", migrated.getFirstRow("WorkOrderUDFValues").get("UDF_CHAR1"));
		// The cast picks the Criteria overload of get, and a null criteria reads the whole table.
		assertEquals(true, DataAccess.get("WorkOrder_Fields", (Criteria) null).isEmpty());
	}
}
