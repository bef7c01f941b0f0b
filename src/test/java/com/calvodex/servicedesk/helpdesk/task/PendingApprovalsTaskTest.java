/*
 * Runs PendingApprovalsTask once on the task engine and checks that user 1's notification poll
 * receives that user's pending-approval count. The first poll connects user 1 and empties the
 * queue, so only messages pushed afterwards are seen. The expected count is read from
 * ApprovalDetails before the task runs, and the test then polls until a message of the right type
 * arrives.
 */
package com.calvodex.servicedesk.helpdesk.task;

import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PendingApprovalsTask on the task engine that ServiceDeskServer.startServices starts: it pushes the
 * pending-approval count of each user whose page polls NotificationServlet.
 */
class PendingApprovalsTaskTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void countReachesTheLoggedInUser() throws Exception {
		// Without this first poll, user 1 would not count as connected and the task would have no
		// page to push to.
		call("GET", "/NotificationServlet", null); // user 1's page polls: connected, queue emptied
		DataObject dobj = DataAccess.constructDataObject();
		Row approval = new Row("ApprovalDetails");
		approval.set("APPROVERID", 1L);
		approval.set("STATUSID", 1L);
		approval.set("MODULE", "change");
		dobj.addRow(approval);
		DataAccess.add(dobj);
		// The count is taken from the table rather than fixed, because the shipped data may
		// already hold pending approvals for user 1. The row added above raises it by one.
		int pending = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), 1L, 0)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), 1L, 0))).size("ApprovalDetails");

		// A delay of zero makes the task run at once on the engine's thread, so the result has to
		// be polled for.
		TaskEngine.getInstance().scheduleOnce(PendingApprovalsTask.class.getName(), new TaskContext("PendingApprovalsNow", null, null, null, null), 0, TimeUnit.MILLISECONDS);
		JSONObject count = null;
		// Up to 50 polls 100 ms apart give about five seconds. Each poll drains the queue, so the
		// count is taken from whichever poll carries the message.
		for (int i = 0; i < 50 && count == null; i++) {
			Thread.sleep(100);
			JSONObject polled = call("GET", "/NotificationServlet", null);
			JSONArray messages = new JSONArray(polled.getString("body"));
			for (int m = 0; m < messages.length(); m++) {
				if ("PendingApprovalsCount".equals(messages.getJSONObject(m).getString("type"))) {
					count = messages.getJSONObject(m);
				}
			}
		}
		// The count travels as text in message, so it is compared with the decimal string of the
		// table count.
		assertEquals(String.valueOf(pending), count.getString("message"));
		assertEquals("GeneralNotifications", count.getString("channel"));
	}
}
