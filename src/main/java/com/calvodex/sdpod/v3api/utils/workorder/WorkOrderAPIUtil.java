/*
 * Helpers for the request (work order) handlers of the v3 API. A per-request
 * WorkOrderTransientObject is kept on the APIRequest under WO_TRANSIENT_KEY, so all handlers of
 * one call share it. Bean methods reshape request JSON around the write: they dedupe notify lists,
 * trim the subject, move UDFs between "udf_*" keys and udf_fields, and reduce date-times to their
 * values. Notification methods resolve users to e-mails through reference data and send mail.
 * Other methods build DB criteria for requester pick lists and pending views, filter template
 * fields, and copy a resolution to linked requests.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.workflow.builder.ModuleWFProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request (work order) helpers of the v3 API: the per-request transient object, e-mail lists,
 * UDF formats for scripts, task / resolution / notification handling around the DB write, and
 * the criteria of request views and requester pick lists.
 */
public class WorkOrderAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());
	private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();
	/**
	 * Transient-value key that holds one object per APIRequest.
	 */
	public static final String WO_TRANSIENT_KEY = "WORKORDER_TRANSIENT_OBJECT";

	/** Request-specific internal events that fire workflows. */
	public enum INTERNAL_OPERATIONS implements EntityInternalEvent
	{
		ADD_NOTE, ADD_APPROVAL_STAGE, SET_APPROVAL_STAGE, ADD_APPROVAL_LEVEL, SET_APPROVAL_LEVEL, ADD_APPROVAL, SET_APPROVAL, ADD_WORKLOG, ADD_TASK
	}

	/** Editing state of a service request's editor. */
	public enum EDITOR_EDITING_STATUS
	{
		ACTIVE("active"), COMPLETED("completed");

		private final String value;

		EDITOR_EDITING_STATUS(String value)
		{
			this.value = value;
		}

		public String val()
		{
			return value;
		}
	}

	public static WorkOrderAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The object is created on first use and stored on the request, so every later call with the
	 * same request returns the same object. No request gives null and stores nothing.
	 */
	public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest)
	{
		if (apiRequest == null)
		{
			return null;
		}
		WorkOrderTransientObject obj = (WorkOrderTransientObject) apiRequest.getTransientValue(WO_TRANSIENT_KEY);
		if (obj == null)
		{
			obj = new WorkOrderTransientObject();
			apiRequest.setTransientValue(WO_TRANSIENT_KEY, obj);
		}
		return obj;
	}

	public WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event)
	{
		return getWOTransientObjFromAPIRequest(event.request);
	}

	/** Distinct non-empty values (an object by its email_id or name), joined by the separator. */
	public String removeDuplicatesAndGetString(JSONArray values, String separator)
	{
		// An insertion-ordered set: the first occurrence wins and order is kept. Values are
		// compared after trimming, case-sensitively.
		Set<String> set = new LinkedHashSet<String>();
		for (int i = 0; values != null && i < values.length(); i++)
		{
			Object v = values.opt(i);
			String s = v instanceof JSONObject ? ((JSONObject) v).optString("email_id", ((JSONObject) v).optString("name")) : String.valueOf(v);
			if (v != null && !JSONObject.NULL.equals(v) && !s.trim().isEmpty())
			{
				set.add(s.trim());
			}
		}
		return String.join(separator, set);
	}

	/** "a@x.com, b@y.com" or "a;b" as a JSON array of trimmed values. */
	public JSONArray getJSONArrayFromString(String values)
	{
		JSONArray arr = new JSONArray();
		if (values != null)
		{
			for (String s : values.split("[,;]"))
			{
				if (!s.trim().isEmpty())
				{
					arr.put(s.trim());
				}
			}
		}
		return arr;
	}

	/** Date-time values ({value, display_value}) become their millisecond values, as scripts expect. */
	public void handleDateTimeValues(WorkOrder bean)
	{
		// Keys are copied first because the bean is changed during the loop.
		for (String key : new ArrayList<String>(bean.keySet()))
		{
			JSONObject v = bean.optJSONObject(key);
			// Only keys ending in "_time" or "_date" whose value has both "value" and
			// "display_value" change. For example, {"value":"1000","display_value":"..."} becomes
			// "1000", keeping the type of the value.
			if (v != null && v.has("value") && v.has("display_value") && (key.endsWith("_time") || key.endsWith("_date")))
			{
				bean.put(key, v.opt("value"));
			}
		}
	}

	private static JSONObject requestPart(JSONObject json)
	{
		// Accepts either the wrapped input {"request": {...}} or the request object itself, and
		// callers' JSON is changed in place.
		return (json != null && json.optJSONObject("request") != null) ? json.getJSONObject("request") : json;
	}

	/** Old format (udf_* keys on the request) to new format (keys under udf_fields). */
	public void transformToNewUDFFormat(JSONObject json)
	{
		JSONObject req = requestPart(json);
		if (req == null)
		{
			return;
		}
		JSONObject udfs = req.optJSONObject("udf_fields");
		if (udfs == null)
		{
			udfs = new JSONObject();
		}
		// Each top-level "udf_" key except udf_fields itself moves into udf_fields, overwriting
		// any entry of the same name there. For example, {"udf_sline_1":"x"} becomes
		// {"udf_fields":{"udf_sline_1":"x"}}.
		for (String key : new ArrayList<String>(req.keySet()))
		{
			if (key.startsWith("udf_") && !"udf_fields".equals(key))
			{
				udfs.put(key, req.remove(key));
			}
		}
		// A request with no UDF keys and no udf_fields is left without the key.
		if (udfs.length() > 0 || req.has("udf_fields"))
		{
			req.put("udf_fields", udfs);
		}
	}

	/** New format to old: the udf_fields entries move onto the request, leaving udf_fields empty. */
	public void transformToOldUdfFormat(JSONObject json)
	{
		JSONObject req = requestPart(json);
		if (req == null)
		{
			return;
		}
		JSONObject udfs = req.optJSONObject("udf_fields");
		if (udfs != null)
		{
			for (String key : new ArrayList<String>(udfs.keySet()))
			{
				// A moved key replaces any top-level key of the same name.
				req.put(key, udfs.remove(key));
			}
		}
		// udf_fields always ends up present and empty, so a later transformToNewUDFFormat puts it
		// back.
		req.put("udf_fields", udfs == null ? new JSONObject() : udfs);
	}

	/** Before the write: notify lists lose duplicates and the subject its outer blanks. */
	public void invokePreDBHandlingsInBean(EntityEvent event)
	{
		// Assumes the new bean is a WorkOrder, and changes it in place before the DB write.
		WorkOrder bean = (WorkOrder) event.new_beanobj;
		if (bean == null)
		{
			return;
		}
		JSONArray emails = bean.optJSONArray("email_ids_to_notify");
		if (emails != null)
		{
			// The list makes a round trip through a string: objects reduce to their email_id or
			// name, duplicates go, and a value holding a comma or semicolon splits into several.
			bean.put("email_ids_to_notify", getJSONArrayFromString(removeDuplicatesAndGetString(emails, ",")));
		}
		if (bean.has("subject") && !bean.isNull("subject"))
		{
			bean.put("subject", bean.optString("subject").trim());
		}
	}

	/** Tasks given with a new or changed request are added as its tasks. */
	public void handleTaskOperations(Long workOrderId, WorkOrder bean, EntityEvent event, WorkOrderTransientObject woTransObj)
			throws Exception
	{
		JSONArray tasks = bean.optJSONArray("tasks");
		// Only tasks without an id count as new; tasks with an id are skipped here.
		for (int i = 0; tasks != null && i < tasks.length(); i++)
		{
			JSONObject task = tasks.optJSONObject(i);
			if (task == null || task.has("id"))
			{
				continue;
			}
			// Each new task is added by its own add call on the request's tasks URL, under the
			// event request's user.
			APIRequest req = SDPAPIUtil.invokeAddAPI("request_task", "/requests/" + workOrderId + "/tasks",
					new JSONObject().put("task", task), event.request.userId, false, false, true, false, null, false, false);
			// A failed add is only logged; the remaining tasks are still added.
			if (!SDPAPIUtil.isAPICallSuccessfull(req))
			{
				LOGGER.log(Level.WARNING, "Task {0} of request {1} was not added", new Object[] { task.optString("title"), workOrderId });
			}
		}
	}

	/** A technician newly assigned while on leave gives a warning in the response. */
	public void handleTechOnLeave(EntityEvent event, WorkOrder newBean, WorkOrder oldBean) throws Exception
	{
		JSONObject tech = newBean.optJSONObject("technician");
		if (tech == null || !tech.has("id"))
		{
			return;
		}
		JSONObject oldTech = oldBean == null ? null : oldBean.optJSONObject("technician");
		// No warning is given when the technician is unchanged; an old technician without an id
		// reads as 0 through optLong.
		if (oldTech != null && oldTech.optLong("id") == tech.optLong("id"))
		{
			return;
		}
		// Leave status comes from the technician's reference data. The assignment is never
		// blocked; only a warning is added.
		JSONObject data = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("technician"), tech.getLong("id"));
		if (data != null && data.optBoolean("is_on_leave", false))
		{
			addWarningMessageToResponse("api.technician.onleave", new Object[] { data.optString("name") });
		}
	}

	private void mail(Long userId, String subject, String content) throws Exception
	{
		String email = emailOf(userId);
		if (email != null)
		{
			NotificationFactory.getInstance().sendMailNotification(email, subject, content, null, null);
		}
	}

	private static String emailOf(Long userId) throws Exception
	{
		if (userId == null)
		{
			return null;
		}
		// A missing or empty e-mail is logged and gives null, and mail() then sends nothing.
		JSONObject user = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), userId);
		String email = user == null ? null : user.optString("email_id", null);
		if (email == null || email.isEmpty())
		{
			LOGGER.log(Level.INFO, "User {0} has no e-mail; notification not sent", userId);
			return null;
		}
		return email;
	}

	private static Long refId(JSONObject bean, String key)
	{
		JSONObject ref = bean == null ? null : bean.optJSONObject(key);
		// Null when the bean, the reference or its "id" is missing.
		return (ref == null || !ref.has("id")) ? null : Long.valueOf(ref.optLong("id"));
	}

	/** Tells the requester the request's current status, as a tagged and recorded notification of the request. */
	public void processStatusRelatedNotifications(WorkOrder bean, EntityEvent event) throws Exception
	{
		JSONObject status = bean.optJSONObject("status");
		String statusName = status == null ? "" : status.optString("name");
		// userId and the notification bean are null, so the requester is mailed with a subject
		// built from the title tag and "Status". For example, subject "Printer" and status
		// "Resolved" give the text 'Your request "Printer" is now Resolved.'
		notifyOnRequestSynchronousUsingAPI(bean.getId(), null, "Status", null, null, null, null, bean,
				"Your request \"" + bean.optString("subject") + "\" is now " + statusName + ".");
	}

	/** Tells the editor (or requester) of a waiting service request about it; the type names which. */
	public void sendIMEditorNotification(Long workOrderId, String notifyType, WorkOrder bean, Long editorId, String message)
			throws Exception
	{
		// A type ending in "_Requester" mails the request's requester, and any other type mails
		// editorId. Without a message, a default text naming the request is used.
		Long to = (notifyType != null && notifyType.endsWith("_Requester")) ? refId(bean, "requester") : editorId;
		String text = message != null ? message : "Request #" + workOrderId + " \"" + bean.optString("subject") + "\" is waiting for the editor.";
		mail(to, "Request #" + workOrderId + " waiting", text);
	}

	/** The life cycle of the request in the executor's record is set on the executor. */
	public void setConfigToRLCExecutor(RequestLifeCycleExecutor executor, WorkOrderTransientObject woTransObj)
	{
		// Ids come from the new record in the workflow bindings; without execution IO, both the
		// life cycle id and the state id are set to null.
		EntityBeanObject bean = executor.getWorkFlowExecutionIO() == null ? null : executor.getWorkFlowExecutionIO().getBindings().getNewEntityObject();
		Long lifeCycleId = refId(bean, "lifecycle");
		executor.setLifeCycleId(lifeCycleId);
		JSONObject state = bean == null ? null : bean.optJSONObject("lifecycle_state");
		// A state without "id" clears the current state on the executor.
		executor.setCurrentStateId(state == null || !state.has("id") ? null : Long.valueOf(state.optLong("id")));
	}

	/** A notification bean from a conversation data object (Notification table: subject, description, to/cc). */
	public NotificationBean getNotifyBeanBasedOnDO(DataObject convDO) throws Exception
	{
		NotificationBean bean = new NotificationBean(Entity.getByName("notification"));
		// Only the first Notification row is read, and without one the bean stays empty. To and cc
		// are split on commas or semicolons.
		Row row = convDO.getFirstRow("Notification");
		if (row != null)
		{
			bean.put("id", row.get("NOTIFICATIONID"));
			bean.put("subject", row.get("SUBJECT"));
			bean.put("description", row.get("DESCRIPTION"));
			bean.put("to", getJSONArrayFromString((String) row.get("TOADDRESS")));
			bean.put("cc", getJSONArrayFromString((String) row.get("CCADDRESS")));
		}
		return bean;
	}

	/**
	 * Sends a request notification now: to the notification bean's recipients when given, else to
	 * the requester; the subject names the notification type and carries the request's title tag,
	 * and the mail is recorded as the request's notification, so a reply to it is added to the request.
	 */
	public void notifyOnRequestSynchronousUsingAPI(Long entityId, Long userId, String notificationType,
			NotificationBean notificationBean, Map<String, Object> input, Long loggedInUserId, Long helpdeskId,
			WorkOrder woBean, String operationDetail) throws Exception
	{
		// A given bean saves a reload; otherwise the request is loaded by id, and an unknown id is
		// logged and nothing is sent.
		EntityBeanObject request = woBean != null ? woBean : SDPAPIUtil.getEntityBeanObject("request", entityId);
		if (request == null)
		{
			LOGGER.log(Level.WARNING, "Request {0} not found; notification {1} not sent", new Object[] { entityId, notificationType });
			return;
		}
		// An explicit subject or description on the notification bean wins. Otherwise, type
		// "Status" with subject "Printer" gives the title tag followed by " Status: Printer".
		String subject = notificationBean != null && notificationBean.has("subject") ? notificationBean.optString("subject")
				: MailAPI.getTitleTag("Request", entityId) + " " + notificationType + ": " + request.optString("subject");
		// The content falls back from the operation detail to the request subject.
		String content = notificationBean != null && notificationBean.has("description") ? notificationBean.optString("description")
				: (operationDetail == null || operationDetail.isEmpty() ? request.optString("subject") : operationDetail);
		JSONArray to = notificationBean == null ? null : notificationBean.optJSONArray("to");
		// Recipients are the notification bean's "to" list deduplicated, else the e-mail of
		// userId, else the requester's e-mail. Module "Request" and the entity id are passed with
		// the mail so it is tied to the request.
		String toAddress = to != null && to.length() > 0 ? removeDuplicatesAndGetString(to, ",") : emailOf(userId != null ? userId : refId(request, "requester"));
		ModuleWFProcessor.mail(toAddress, subject, content, notificationType, "Request", entityId);
	}

	/** Fills missing list_info values: 100 rows from index 1, sorted by id ascending. */
	public JSONObject defaultListInfo(JSONObject input)
	{
		// The input is changed in place and returned, and values already present are kept. For
		// example, {"list_info":{"row_count":10}} gains start_index 1, sort_field "id" and
		// sort_order "asc".
		JSONObject json = input == null ? new JSONObject() : input;
		JSONObject listInfo = json.optJSONObject("list_info");
		if (listInfo == null)
		{
			listInfo = new JSONObject();
			json.put("list_info", listInfo);
		}
		if (!listInfo.has("row_count")) listInfo.put("row_count", 100);
		if (!listInfo.has("start_index")) listInfo.put("start_index", 1);
		if (!listInfo.has("sort_field")) listInfo.put("sort_field", "id");
		if (!listInfo.has("sort_order")) listInfo.put("sort_order", "asc");
		return json;
	}

	/** Names of the fields a request template's layout shows (its "fields" list or layout sections). */
	public HashSet getAllowedFieldsForRequestTemplate(Long templateId) throws Exception
	{
		HashSet<String> names = new HashSet<String>();
		// An unknown or null template gives an empty set, so getAllowedTemplateUDF then drops
		// every UDF.
		EntityBeanObject template = templateId == null ? null : SDPAPIUtil.getEntityBeanObject("request_template", templateId);
		if (template == null)
		{
			return names;
		}
		// Names from the top-level "fields" and from every layout section are merged. They are
		// normalised by ownFieldName so that "udf_fields.udf_x" and "udf_x" match.
		collectFieldNames(template.opt("fields"), names);
		JSONArray layouts = template.optJSONArray("layouts");
		for (int i = 0; layouts != null && i < layouts.length(); i++)
		{
			JSONArray sections = layouts.getJSONObject(i).optJSONArray("sections");
			for (int j = 0; sections != null && j < sections.length(); j++)
			{
				collectFieldNames(sections.getJSONObject(j).opt("fields"), names);
			}
		}
		return names;
	}

	/** A field's name as the request entity gives it: an additional field's own name, without "udf_fields.". */
	public static String ownFieldName(String name)
	{
		return name.startsWith("udf_fields.") ? name.substring("udf_fields.".length()) : name;
	}

	private static void collectFieldNames(Object fields, Set<String> names)
	{
		if (fields instanceof JSONArray)
		{
			for (int i = 0; i < ((JSONArray) fields).length(); i++)
			{
				Object f = ((JSONArray) fields).opt(i);
				// Entries may be plain names or objects with "name"; an object without a name is
				// skipped.
				String name = f instanceof JSONObject ? ((JSONObject) f).optString("name", null) : String.valueOf(f);
				if (name != null)
				{
					names.add(ownFieldName(name));
				}
			}
		}
	}

	/** Leaves only the UDFs the template shows in the field map (other fields stay). */
	public void getAllowedTemplateUDF(Long templateId, Map<String, Field> fields, String mode, Long userId) throws Exception
	{
		HashSet allowed = getAllowedFieldsForRequestTemplate(templateId);
		// Removal goes through the iterator because the map is changed during the loop; the
		// caller's map is changed.
		Iterator<String> it = fields.keySet().iterator();
		while (it.hasNext())
		{
			String name = it.next();
			String key = ownFieldName(name);
			// Only UDF keys are filtered, so "udf_fields.udf_a" is checked as "udf_a" and non-UDF
			// fields always stay.
			if (key.startsWith("udf_") && !allowed.contains(key))
			{
				it.remove();
			}
		}
	}

	/** The template's site, group and technician ids (keys "site", "group", "technician"). */
	public Map<String, Long> getTemplateSiteGroupTech(Long templateId) throws Exception
	{
		Map<String, Long> map = new HashMap<String, Long>();
		EntityBeanObject template = templateId == null ? null : SDPAPIUtil.getEntityBeanObject("request_template", templateId);
		// The template's "request" part is used when present, else the template itself. When the
		// part exists, keys missing from it are not looked up at the top level.
		JSONObject req = template == null ? null : template.optJSONObject("request");
		for (String key : new String[] { "site", "group", "technician" })
		{
			Long id = refId(req != null ? req : template, key);
			if (id != null)
			{
				map.put(key, id);
			}
		}
		return map;
	}

	/** Group choices follow the site given in the input (groups of that site only). */
	public void modifySiteCriteriaForGroupAllowedValues(APIRequest apiRequest, Entity referredEntity)
	{
		JSONObject input = apiRequest.inputData.getInputJSON() == null ? new JSONObject() : apiRequest.inputData.getInputJSON();
		// The site is read from the entity-name wrapper of the input, else from the top level of
		// the input.
		JSONObject req = input.optJSONObject(apiRequest.entity.getName());
		Long siteId = refId(req != null ? req : input, "site");
		JSONObject listInfo = apiRequest.inputData.listInfoObj;
		// Without a site or list_info, the allowed values are not restricted.
		if (siteId == null || listInfo == null)
		{
			return;
		}
		JSONObject siteCrit = RuleParser.getCriteriaObject("site.id", siteId, 0);
		Object existing = listInfo.opt("search_criteria");
		// An existing object criteria is combined with the site criterion through
		// RuleParser.combine with AND. An existing array gets the site criterion appended with
		// logical_operator "and", and with no criteria the site criterion is set alone.
		if (existing instanceof JSONObject)
		{
			RuleParser.combine((JSONObject) existing, siteCrit, "AND");
		}
		else if (existing instanceof JSONArray)
		{
			((JSONArray) existing).put(siteCrit.put("logical_operator", "and"));
		}
		else
		{
			listInfo.put("search_criteria", siteCrit);
		}
	}

	/** Users who are requesters only (not technicians). */
	public Criteria getCritfrReqstrOnly()
	{
		return new Criteria(Column.getColumn("SDUser", "ISTECHNICIAN"), Boolean.FALSE, 0);
	}

	/** Requesters a user may pick: "All" any, "Site" those of the user's sites, "Department" of the user's department, else only himself. */
	public Criteria getRequesterCriteriaForConfig(String config, Long userId)
	{
		// A null config is treated as "All", and an unrecognised config falls through to the user
		// alone.
		if (config == null || "All".equalsIgnoreCase(config))
		{
			return new Criteria(Column.getColumn("SDUser", "USERID"), null, 1);
		}
		if ("Site".equalsIgnoreCase(config))
		{
			// Compares two columns, so the query that uses this criterion must join
			// UserSiteMapping.
			return new Criteria(Column.getColumn("SDUser", "SITEID"), Column.getColumn("UserSiteMapping", "SITEID"), 0)
					.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0));
		}
		if ("Department".equalsIgnoreCase(config))
		{
			// The department is read at build time; if it can't be read, the criterion compares
			// with null.
			return new Criteria(Column.getColumn("SDUser", "DEPTID"), getUserDepartment(userId), 0);
		}
		return new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0);
	}

	private Long getUserDepartment(Long userId)
	{
		// Read errors are logged and give null rather than failing the criteria build.
		try
		{
			DataObject dobj = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));
			return dobj != null && dobj.containsTable("SDUser") ? (Long) dobj.getFirstRow("SDUser").get("DEPTID") : null;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Department of user " + userId + " not read", e);
			return null;
		}
	}

	/**
	 * Criteria of the built-in pending request views: "My..." views are the user's requests,
	 * "Unassigned..." those without a technician, "...Overdue..." the overdue ones; all pending.
	 */
	public Criteria getCriteriaForPendingViews(String viewName, Long userId)
	{
		// Names are matched case-insensitively by substring, so "My Overdue Requests" gives
		// pending, owned by userId, and overdue. "my" is checked before "unassigned", so a name
		// containing both gets the owner condition.
		String name = viewName == null ? "" : viewName.toLowerCase();
		Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
		if (name.contains("my"))
		{
			crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0));
		}
		else if (name.contains("unassigned"))
		{
			crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0));
		}
		if (name.contains("overdue"))
		{
			crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0));
		}
		return crit;
	}

	/** Solutions associated with the request (WorkOrderToSolution: WORKORDERID, SOLUTIONID). */
	public DataObject getAssociatedSolutionsDO(Long workOrderId) throws Exception
	{
		return DataAccessUtil.getInstance().get("WorkOrderToSolution",
				new Criteria(Column.getColumn("WorkOrderToSolution", "WORKORDERID"), workOrderId, 0));
	}

	public void addParentRequestSolutionsToList(DataObject solutionsDO, JSONArray solutionIds) throws Exception
	{
		if (solutionsDO == null || !solutionsDO.containsTable("WorkOrderToSolution"))
		{
			return;
		}
		// Ids are appended to the given array in row order, and duplicates are not removed.
		Iterator rows = solutionsDO.getRows("WorkOrderToSolution");
		while (rows.hasNext())
		{
			solutionIds.put(((Row) rows.next()).get("SOLUTIONID"));
		}
	}

	/**
	 * Copies the resolution to the requests linked to this one; requests already completed are
	 * not changed and are returned.
	 */
	public ArrayList copyResolutionToLinkedRequests(Long workOrderId, String resolution, Long userId, JSONArray solutionIds,
			JSONArray attachments) throws Exception
	{
		ArrayList notProcessed = new ArrayList();
		for (Row link : DataAccessUtil.rows(DataAccessUtil.getInstance().get(WorkOrderHandler.LINK_TABLE, WorkOrderHandler.linksOf(workOrderId)), WorkOrderHandler.LINK_TABLE))
		{
			// Each link row gives the request on its other side.
			Long linkedId = WorkOrderHandler.linkedRequestId(link, workOrderId);
			// Linked requests whose status is not pending are collected and skipped.
			if (!HdServiceDeskUtil.getInstance().getIsPending((Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "STATUSID", linkedId, "WORKORDERID")))
			{
				notProcessed.add(linkedId);
				continue;
			}
			// Every updated request gets the same content and attachments, and solutions are added
			// only when there are some.
			JSONObject resolutionJSON = new JSONObject().put("content", resolution).put("attachments", attachments);
			if (solutionIds != null && solutionIds.length() > 0)
			{
				resolutionJSON.put("solutions", solutionIds);
			}
			// Each linked request is updated through the update API as userId.
			SDPAPIUtil.invokeUpdateAPI("request", linkedId, null,
					new JSONObject().put("request", new JSONObject().put("resolution", resolutionJSON)), userId, true, false, true, false,
					null, false, false);
		}
		return notProcessed;
	}

	/** A warning (info) message, localized with its arguments, added to the current response. */
	public void addWarningMessageToResponse(String key, Object[] args)
	{
		APIRequest request = APIContext.getAPIRequest();
		String text = SDPAPIUtil.getI18NString(key, args);
		// Outside an API call (no context request, or no response on it) the message is only
		// logged.
		if (request == null || request.er == null)
		{
			LOGGER.log(Level.WARNING, text);
			return;
		}
		request.er.addMessages(new EntityMessages().addLocalizedMesasge(MessageType.INFO, text));
	}

	public void logWarningMessage(Object source, String message)
	{
		// The source's simple class name prefixes the message.
		LOGGER.log(Level.WARNING, "{0}: {1}", new Object[] { source == null ? "" : source.getClass().getSimpleName(), message });
	}

	/**
	 * Drops fields the given role may not see (internal fields; for requesters also the
	 * technician-only ones) and, when asked, turns date-time values into milliseconds.
	 */
	public void removeInvalidFieldsAndTransformBean(WorkOrder bean, String role, boolean transform)
	{
		Entity entity = Entity.getByName("request");
		for (String key : new ArrayList<String>(bean.keySet()))
		{
			Field field = entity == null ? null : entity.getFieldByName(key);
			// Internal fields are removed for every role. Fields with a security attribute are
			// removed unless the role is "Technician" in any case. Keys the request entity doesn't
			// know stay.
			if (field != null && (field.isInternal() || (!"Technician".equalsIgnoreCase(role) && field.getSecurityAttr() != null)))
			{
				bean.remove(key);
			}
		}
		// Date-times are transformed after removal, so only the remaining keys are touched.
		if (transform)
		{
			handleDateTimeValues(bean);
		}
	}
}
