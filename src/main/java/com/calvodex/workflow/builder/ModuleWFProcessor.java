/*
 * Serves one module's side of the workflow engine, keyed by the module name each instance carries.
 * A record's statement and approval position is kept in WorkflowExecution, read and rewritten
 * through one shared criteria. Failures and stage moves are appended to WorkflowExecutionHistory.
 * For notifications, evaluateXPath turns an xpath into user id, name and email entries, and
 * sendMail fills placeholders and passes the joined addresses to mail. mail sends as the system
 * user and records the notification. Subclasses such as ChangeWFProcessor override hooks like
 * getCABMembers.
 */
package com.calvodex.workflow.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the workflow processor needs from the module whose records run a workflow (change,
 * release): the stored position of a record in its workflow (WorkflowExecution: MODULE, ENTITYID,
 * STATEMENTID, APPROVALID), failure history (WorkflowExecutionHistory: ID, MODULE, ENTITYID, OPERATION, DESCRIPTION, ...), mails to users the
 * notification xpaths name, approval levels and the module's notification settings.
 */
public class ModuleWFProcessor {

	private static final Logger logger = Logger.getLogger(ModuleWFProcessor.class.getName());
	/**
	 * One base processor per module name, created on first request; the synchronized lookup guards
	 * this HashMap, and "change" never enters it.
	 */
	private static final Map<String, ModuleWFProcessor> PROCESSORS = new HashMap<>();
	private static final String POSITION = "WorkflowExecution", HISTORY = "WorkflowExecutionHistory";

	protected final String moduleName;

	protected ModuleWFProcessor(String moduleName) {
		this.moduleName = moduleName;
	}

	/** The processor of a module entity name ("change" gets ChangeWFProcessor). */
	public static synchronized ModuleWFProcessor getModuleProcessorInstance(String moduleName) {
		if ("change".equals(moduleName)) {
			return ChangeWFProcessor.getInstance();
		}
		// Any other name, even an unknown one, gets a base processor for that name.
		return PROCESSORS.computeIfAbsent(moduleName, ModuleWFProcessor::new);
	}

	/**
	 * Both position methods read and write through these same criteria, built from this
	 * processor's module name and the entity id.
	 */
	private Criteria positionCriteria(Long entityId) {
		return new Criteria(Column.getColumn(POSITION, "MODULE"), moduleName, 0).and(new Criteria(Column.getColumn(POSITION, "ENTITYID"), entityId, 0));
	}

	/** {"stmt": statement id, "approval": approval level id} of the record, or null when it has no position. */
	public Map<String, Long> getCurrentStatementAndApprovalIdFromDB(Long entityId, Long statementId, Long approvalId) throws Exception {
		// Only the first matching row is read; with no row the arguments are ignored and null is
		// returned.
		Row row = DataAccessUtil.getInstance().getFirstRow(POSITION, positionCriteria(entityId));
		if (row == null) {
			return null;
		}
		Map<String, Long> map = new HashMap<>();
		// Stored values win, and the arguments only fill stored nulls. Example: stored STATEMENTID
		// 12 and APPROVALID null with arguments 5 and 7 give stmt 12, approval 7.
		map.put("stmt", row.get("STATEMENTID") != null ? (Long) row.get("STATEMENTID") : statementId);
		map.put("approval", row.get("APPROVALID") != null ? (Long) row.get("APPROVALID") : approvalId);
		return map;
	}

	public void updateCurrentStatementAndApprovalId(Long entityId, Long statementId, Long approvalId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(POSITION, positionCriteria(entityId));
		// A null statement id clears the position: the row is deleted when one exists, and nothing
		// is written otherwise.
		if (statementId == null) {
			if (dobj.containsTable(POSITION)) {
				DataAccessUtil.getInstance().delete(positionCriteria(entityId));
			}
			return;
		}
		// Otherwise the first stored row is overwritten or a new row is added; approvalId is
		// written as given, so a null clears a stored approval.
		boolean exists = dobj.containsTable(POSITION);
		Row row = exists ? dobj.getFirstRow(POSITION) : new Row(POSITION);
		row.set("MODULE", moduleName);
		row.set("ENTITYID", entityId);
		row.set("STATEMENTID", statementId);
		row.set("APPROVALID", approvalId);
		if (exists) {
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		} else {
			dobj.addRow(row);
			DataAccessUtil.getInstance().add(dobj);
		}
	}

	/** Records a failed workflow step in the record's history. */
	public void handleHistoryOnFailure(Long entityId, String historyMessage, String errorCode, String cause, String field) throws Exception {
		// Each failure adds a new row, so earlier failures stay in the history; OPERATIONTIME is
		// the current time in milliseconds.
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(HISTORY);
		row.set("MODULE", moduleName);
		row.set("ENTITYID", entityId);
		row.set("OPERATION", "WF_EXECUTION_FAILURE");
		row.set("DESCRIPTION", historyMessage);
		row.set("ERRORCODE", errorCode);
		row.set("CAUSE", cause);
		row.set("FIELD", field);
		row.set("OPERATIONTIME", System.currentTimeMillis());
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		logger.log(Level.INFO, "Workflow failure on {0} {1}: {2} ({3})", new Object[]{moduleName, entityId, historyMessage, cause});
	}

	/** Records the record's move to a later stage (its new status) in its history. */
	public void afterStatusUpdate(EntityBeanObject moduleBean, Long nextStatusId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(HISTORY);
		row.set("MODULE", moduleName);
		row.set("ENTITYID", moduleBean.getId());
		row.set("OPERATION", "WF_STAGE_MOVED");
		JSONObject status = moduleBean.optJSONObject("status");
		// The old side is the bean's status at call time, and a bean without a status gives null.
		// Example: status 3 moving to 5 records "status 3 -> 5", while a bean already holding 5
		// records "status 5 -> 5".
		row.set("DESCRIPTION", "status " + (status == null ? null : status.opt("id")) + " -> " + nextStatusId);
		row.set("OPERATIONTIME", System.currentTimeMillis());
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	private String levelsPath(Long entityId) {
		// The plural is formed by adding s: change 42 gives /changes/42/approval_levels.
		return "/" + moduleName + "s/" + entityId + "/approval_levels";
	}

	/** Deletes the record's approval levels that belong to the stage. */
	public void deleteApprovalLevelsOfAStage(Long entityId, Long stageId) throws Exception {
		String levelEntity = MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(moduleName);
		Long system = ServiceDeskUtil.getInstance().getSystemUser();
		// Lists as the system user with at most 1000 rows in one call, so levels beyond the first
		// 1000 returned are not examined.
		APIRequest list = SDPAPIUtil.invokeListAPICall(levelEntity, new JSONObject().put("row_count", 1000), levelsPath(entityId), system, true, true);
		// A failed call, or a response without an array of level objects, deletes nothing.
		if (!SDPAPIUtil.isAPICallSuccessfull(list) || !(list.er.getData() instanceof JSONObject[])) {
			return;
		}
		for (JSONObject level : (JSONObject[]) list.er.getData()) {
			JSONObject stage = level.optJSONObject("stage");
			// stageId is unboxed for the numeric comparison only after the null check, so the
			// comparison cannot throw; each matching level is deleted by its own call.
			if (stage != null && stageId != null && stageId == stage.optLong("id")) {
				SDPAPIUtil.invokeDeleteAPI(levelEntity, level.getLong("id"), levelsPath(entityId), system, true, true, false, null);
			}
		}
	}

	/**
	 * The users an xpath names in the record, e.g. "change.technician" or
	 * "change.roles[role.id=3].users": each {"id", "name", "email_id"}.
	 */
	public JSONArray evaluateXPath(EntityBeanObject moduleBean, String xpath) throws Exception {
		XPathEvaluator.XPathItem[] items = XPathEvaluator.parseXPath(xpath);
		JSONArray current = new JSONArray().put(moduleBean);
		// The first item is skipped when it names the bean's own entity or relation, so a leading
		// "change" step stands for the bean itself rather than a field of it.
		int start = items.length > 0 && items[0].name.equals(moduleBean.getEntityOrRelationName()) ? 1 : 0;
		// Each step replaces the current set. A field holding an array adds every object element
		// that matches the step's criteria, a field holding an object adds it when it matches, and
		// anything else is dropped. Example: for change.roles[role.id=3].users, the matching roles
		// are kept and then all their users arrays are flattened into one set.
		for (int i = start; i < items.length; i++) {
			JSONArray next = new JSONArray();
			for (int k = 0; k < current.length(); k++) {
				Object v = current.get(k) instanceof JSONObject ? ((JSONObject) current.get(k)).opt(items[i].name) : null;
				if (v instanceof JSONArray) {
					for (int j = 0; j < ((JSONArray) v).length(); j++) {
						Object e = ((JSONArray) v).get(j);
						if (e instanceof JSONObject && matches((JSONObject) e, items[i].searchCriteria)) {
							next.put(e);
						}
					}
				} else if (v instanceof JSONObject && matches((JSONObject) v, items[i].searchCriteria)) {
					next.put(v);
				}
			}
			current = next;
		}
		JSONArray users = new JSONArray();
		for (int k = 0; k < current.length(); k++) {
			// Entries without an id are skipped, and nothing removes duplicates, so a user reached
			// twice appears twice.
			if (!(current.get(k) instanceof JSONObject) || !((JSONObject) current.get(k)).has("id")) {
				continue;
			}
			JSONObject u = (JSONObject) current.get(k);
			Long id = u.getLong("id");
			String email = u.optString("email_id", null);
			// A missing or empty email_id is looked up by id, and a missing name comes from the
			// user lookup; an email still missing becomes an empty string.
			if (email == null || email.isEmpty()) {
				email = ServiceDeskUtil.getInstance().getUserEMailID(id);
			}
			users.put(new JSONObject().put("id", id).put("name", u.optString("name", ServiceDeskUtil.getInstance().getUserName(id))).put("email_id", email == null ? "" : email));
		}
		return users;
	}

	private static boolean matches(JSONObject obj, JSONObject criteria) {
		// No criteria means every object matches.
		if (criteria == null) {
			return true;
		}
		Object v = WorkflowDataProvider.valueAt(obj, criteria.optString("field"));
		// Compares string forms, so a number 3 at the criteria field matches the value "3"; a
		// missing value never matches.
		return v != null && String.valueOf(v).equals(criteria.optString("value"));
	}

	/** CAB members of the record; modules without CABs have none. */
	public JSONArray getCABMembers(Long entityId) throws Exception {
		// Base modules have no CAB; ChangeWFProcessor overrides this.
		return new JSONArray();
	}

	/** The status's own notification ({"subject", "content", "notify_to"}) from the module's status entity. */
	public JSONObject getDefaultStatusNotificationDetails(Long statusId) throws Exception {
		// The status entity name is the module name plus _status, for example change_status.
		EntityBeanObject status = SDPAPIUtil.getEntityBeanObject(moduleName + "_status", statusId);
		JSONObject notification = status.optJSONObject("notification");
		// a status without its own notification notifies no one
		return notification == null ? new JSONObject().put("notify_to", new JSONObject().put("xpaths", new JSONArray())) : notification;
	}

	/** The record's attachments to send with a notification. */
	public JSONArray getAttachmentsForNotification(EntityBeanObject moduleBean, String notificationType) throws Exception {
		JSONArray attachments = moduleBean.optJSONArray("attachments");
		// Returns the bean's own array when it has one, so changes to the result also change the
		// bean.
		return attachments == null ? new JSONArray() : attachments;
	}

	/** Setting WorkflowApprovalMail/<module> (default true): whether approval levels a workflow adds are mailed. */
	public boolean sendAutomaticRecoMailOrNot() throws Exception {
		// Only the text false, in any case, turns the mails off; a missing setting falls back to
		// true.
		return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(moduleName, "WorkflowApprovalMail", "true"));
	}

	/** Mails the notification to the users ($field.path placeholders filled from the record) and records it. */
	public void sendMail(EntityBeanObject moduleBean, JSONObject notificationContent, List<Long> users, List<String> emails, boolean isStatusNotification, boolean isWfTriggeredStatusNotification) throws Exception {
		// With no addresses nothing is sent and no notification is recorded.
		if (emails == null || emails.isEmpty()) {
			return;
		}
		// Only the content is HTML-encoded when filled, since it is sent as text/html; the subject
		// gets raw values.
		String subject = fill(notificationContent.optString("subject"), moduleBean, false);
		String content = fill(notificationContent.optString("content"), moduleBean, true);
		// Capitalizes the first letter for the module argument, so change becomes Change; an empty
		// module name would throw here.
		String module = Character.toUpperCase(moduleName.charAt(0)) + moduleName.substring(1);
		// Status notifications are typed by whether a workflow triggered them; everything else is
		// a workflow notification.
		String type = isStatusNotification ? (isWfTriggeredStatusNotification ? "WF_STATUS_NOTIFICATION" : "STATUS_NOTIFICATION") : "WF_NOTIFICATION";
		mail(String.join(",", emails), subject, content, type, module, moduleBean.getId());
	}

	/** Mails the text to the addresses and records it as a notification of the module's record (Notify_<module>). */
	public static void mail(String to, String subject, String content, String type, String module, Long moduleId) throws Exception {
		Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
		String messageId = NotificationFactory.getInstance().sendMailNotification(null, to, subject, content, null, null, "text/html", null, systemUser,
				null, null, null, module, moduleId, false);
		// The notification record is written only when the send returned a message id.
		if (messageId != null) {
			NotificationFactory.getInstance().populateNotificationWithModule(new OutgoingMailBuilder().setSenderId(systemUser)
					.setTitle(subject).setDescription(content).setNotificationType(type).setMessageId(messageId).setToAddress(to).setModule(module).setModuleId(moduleId).buildForNotification());
		}
	}

	private static String fill(String text, JSONObject bean, boolean html) {
		// Matches $name or ${name}. The braces are optional and need not pair, and the name may
		// hold letters, digits, underscores and dots, so a dot right after a placeholder joins its
		// path.
		Matcher m = Pattern.compile("\\$\\{?([a-zA-Z_][a-zA-Z0-9_.]*)\\}?").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String path = m.group(1);
			int dot = path.indexOf('.');
			Object v = WorkflowDataProvider.valueAt(bean, path);
			// When the full path gives nothing and contains a dot, the first segment is dropped
			// and the lookup tried again. Example: $change.title tries change.title, then title.
			if (v == null && dot > 0) {
				v = WorkflowDataProvider.valueAt(bean, path.substring(dot + 1));
			}
			// An object value such as a status is shown by its name field.
			if (v instanceof JSONObject) {
				v = ((JSONObject) v).opt("name");
			}
			// quoteReplacement keeps $ and backslashes in values literal, and a missing value
			// becomes an empty string.
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : html ? XSSEncoder.getInstance().encodeHTML(String.valueOf(v)) : String.valueOf(v)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
