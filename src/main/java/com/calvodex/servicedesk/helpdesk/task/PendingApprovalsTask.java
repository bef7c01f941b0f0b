/*
 * Scheduled job that sends each logged-in user their current count of pending approvals as a
 * real-time message. The count is fetched and the message is sent one user at a time. Any
 * exception stops the whole run, which is then recorded in the log and in the system log.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PendingApprovalsTask implements Task {

	private static Logger logger = Logger.getLogger(PendingApprovalsTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) {
		logger.log(Level.INFO, "Thread name executing executing task PendingApprovals is : {0}", Thread.currentThread().getName());
		try {
			ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInUsers();
			for (int i = 0; i < intimate_tech_list.size(); i++) {
				// Each list entry is cast to String and parsed as a numeric user ID. Because the
				// try block wraps the whole loop, one bad entry or failed lookup skips every user
				// after it.
				Long pendingApprovalsCount = (long) MultiLevelApprovalUtil.getInstance().getPendingApprovalsCountForUser(Long.parseLong((String)intimate_tech_list.get(i)),"my_pending_approvals");
				// The count travels as the message text, for example "3", tagged Approvals /
				// PendingApprovalsCount so the receiver can tell it apart from other general
				// notifications.
				Message notifCountMessage = new Message(pendingApprovalsCount.toString(), 0L, "Approvals", "GeneralNotifications", "PendingApprovalsCount", null);
				NotificationServlet.sendUserMessage(intimate_tech_list.get(i).toString(), notifCountMessage);
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception executing task PendingApprovals", e);
			try {
				// If writing the system log also fails, that error is only logged and never
				// rethrown.
				ServiceDeskUtil.getInstance().populateSystemLog("Pending Approvals", "Schedule", "Error while fetching pending approvals count for a user"+e,"ERROR", 1,4);
			} catch (Exception e1) {
				logger.log(Level.SEVERE, "Exception while populating systemlogs for fetching pending approvals count", e1);
			}
		}

	}

	@Override
	public void stopTask() {
		// Nothing is held between runs, so stopping only logs.
		logger.log(Level.INFO, "PendingApprovals ---> stopTask() called ... ");
	}

}
