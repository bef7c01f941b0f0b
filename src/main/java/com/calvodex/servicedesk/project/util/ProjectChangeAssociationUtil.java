/*
 * Mails a change's initiating project owner. notifyProjectOwner builds a ProjectForm from the
 * project JSON and skips owners without a mail address. It then loads the change row and passes
 * both to sendChangeNotification. That method chooses the wording by notification type, builds an
 * HTML subject and body, and sends them through NotificationFactory linked to the change.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Mails project owners about changes the project initiated (e.g. "Notify_Project_onChange_Deletion"
 * when such a change is moved to trash).
 */
public class ProjectChangeAssociationUtil {
	private static final Logger LOGGER = Logger.getLogger(ProjectChangeAssociationUtil.class.getName());
	private static ProjectChangeAssociationUtil instance = null;

	/**
	 * Lazily creates the one shared instance; synchronization keeps two threads from each creating
	 * one.
	 */
	public static synchronized ProjectChangeAssociationUtil getInstance() {
		if (instance == null) {
			instance = new ProjectChangeAssociationUtil();
		}
		return instance;
	}

	/** Mails the owner of the project (as ProjectUtil.getProjectDetails gives it) about the change. */
	public void notifyProjectOwner(Long changeId, JSONObject projectDetails, String notificationType) throws Exception {
		ProjectForm form = ProjectForm.fromJSON(projectDetails);
		// A missing or empty owner address is logged and ends the call quietly instead of
		// throwing.
		if (form.getOwnerEmail() == null || form.getOwnerEmail().isEmpty()) {
			LOGGER.log(Level.INFO, "Project {0} has no owner mail address; change {1} not notified", new Object[]{form.getProjectID(), changeId});
			return;
		}
		// The change may not exist; the DataObject is then passed on, and the body just leaves out
		// the change title.
		DataObject changeDO = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
		sendChangeNotification(changeId, form, notificationType, changeDO, form.getOwnerEmail());
	}

	/** Sends the mail for the notification type to emailId (the project owner's address when empty). */
	public void sendChangeNotification(Long changeId, ProjectForm projectForm, String notificationType, DataObject changeDO, String emailId) throws Exception {
		// A non-empty emailId takes precedence over the owner's address; when both are empty,
		// nothing is sent.
		String to = emailId != null && !emailId.isEmpty() ? emailId : projectForm.getOwnerEmail();
		if (to == null || to.isEmpty()) {
			return;
		}
		// The title is read only when the ChangeDetails table is present in the loaded data;
		// otherwise it stays null.
		Object changeTitle = changeDO != null && changeDO.containsTable("ChangeDetails") ? changeDO.getFirstRow("ChangeDetails").get("TITLE") : null;
		// Deletion and closure get fixed wording, and any other type, null included, is quoted,
		// e.g. Notify_X gives was updated (Notify_X).
		String event = "Notify_Project_onChange_Deletion".equals(notificationType) ? "was moved to trash"
				: "Notify_Project_onChange_Closure".equals(notificationType) ? "was closed"
				: "was updated (" + notificationType + ")";
		String subject = "Change #" + changeId + " of project " + projectForm.getTitle() + " " + event;
		// The change and project titles are HTML-encoded because the body is sent as text/html.
		String content = "<p>Change #" + changeId + (changeTitle == null ? "" : " \"" + XSSEncoder.getInstance().encodeHTML(String.valueOf(changeTitle)) + "\"") + ", initiated by project \""
				+ XSSEncoder.getInstance().encodeHTML(projectForm.getTitle()) + "\" (#" + projectForm.getProjectID() + "), " + event + ".</p>";
		// The message id returned by NotificationFactory is only logged.
		String messageId = NotificationFactory.getInstance().sendMailNotification(null, to, subject, content, null, null, "text/html", null, null, null, null, null, "change", changeId, false);
		LOGGER.log(Level.INFO, "Project notification {0} for change {1} sent to {2}: {3}", new Object[]{notificationType, changeId, to, messageId});
	}
}
