/*
 * Works on the DataObject, bean or JSON the caller passes, for request maintenances.
 * handleEmailIdsTONotify and addApprovalDetails add or update rows in the caller's DataObject,
 * though addApprovalDetails also deletes stored approvers at once. setEmailIdsTONotify,
 * appendTemplateTasks and appendTotalCost fill bean fields. The transform methods and
 * getApproversAsString render schedule and approver values as history text. generateRequest adds a
 * request from the maintenance's fields and tasks, then links it and writes a newrequest history
 * entry.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.project.ProjectAssociationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request maintenance (scheduled request) helpers: notify lists (SWorkOrderStates.EMAIL_CC),
 * service approvers (SWorkOrderApprovers: WORKORDERID, APPROVERID, ORGROLEID), restricted-access
 * scoping, history texts of schedules, and generating a request from a maintenance.
 */
public class RequestMaintenanceUtil
{
	private static final Logger LOGGER = Logger.getLogger(RequestMaintenanceUtil.class.getName());
	private static final RequestMaintenanceUtil INSTANCE = new RequestMaintenanceUtil();
	/**
	 * Fields copied from the maintenance into the generated request. Schedule fields such as
	 * frequency, start_time or status are not among them, so a generated request never receives
	 * them.
	 */
	private static final String[] REQUEST_FIELDS = { "subject", "description", "template", "requester", "site", "group",
			"technician", "priority", "urgency", "impact", "level", "mode", "category", "subcategory", "item",
			"request_type", "udf_fields", "email_ids_to_notify", "resources" };
	/**
	 * Maps each field to its history column, which is the upper-cased field name, so start_time
	 * maps to START_TIME. Insertion order is kept and the map is read-only to callers.
	 */
	private static final Map<String, String> HISTORY_COLUMNS;
	static
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String field : new String[] { "subject", "description", "template", "requester", "site", "group", "technician",
				"priority", "urgency", "impact", "level", "mode", "category", "subcategory", "item", "request_type", "status",
				"frequency", "start_time", "repeat_end", "weekly", "monthly", "yearly", "is_enabled" })
		{
			map.put(field, field.toUpperCase());
		}
		HISTORY_COLUMNS = Collections.unmodifiableMap(map);
	}

	public static RequestMaintenanceUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Returns the id of a nested {id: ...} reference, or null when the reference or its id key is
	 * absent.
	 */
	private static Long refId(JSONObject bean, String key)
	{
		JSONObject ref = bean == null ? null : bean.optJSONObject(key);
		return ref == null || !ref.has("id") ? null : Long.valueOf(ref.optLong("id"));
	}

	/** Under restricted access a user who is not the requester may handle the maintenances he created. */
	public boolean isAuthorized(RequestMaintenance bean, APIRequest apiRequest, AuthInfo info)
	{
		Long userId = apiRequest.userId;
		EntityBeanObject stored = info == null ? null : info.oldBean;
		// The creator comes from the stored bean when AuthInfo has one, else from the bean passed
		// in. Only a user equal to that created_by id is authorised, and a null user id never is.
		Long creator = refId(stored != null ? stored : bean, "created_by");
		return userId != null && userId.equals(creator);
	}

	/** Restricted users see only maintenances they request or created; null when not restricted. */
	public Criteria applyScopingRules() throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// No logged-in user, or no restricted access on SDP_REQUEST, means no extra criteria,
		// signalled by null.
		if (userId == null || !ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId))
		{
			return null;
		}
		return new Criteria(Column.getColumn("SWorkOrder", "REQUESTERID"), userId, 0)
				.or(new Criteria(Column.getColumn("MaintenanceDetails", "CREATEDBYID"), userId, 0));
	}

	/** The input's email_ids_to_notify is stored comma-joined in SWorkOrderStates.EMAIL_CC. */
	public void handleEmailIdsTONotify(DataObject swoDO, JSONObject input) throws Exception
	{
		// Input without the key leaves EMAIL_CC untouched. A key present with a non-array value
		// clears it, since value then becomes null.
		if (input == null || !input.has("email_ids_to_notify"))
		{
			return;
		}
		JSONArray emails = input.optJSONArray("email_ids_to_notify");
		String value = emails == null ? null : WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString(emails, ",");
		Row states = swoDO.containsTable("SWorkOrderStates") ? swoDO.getFirstRow("SWorkOrderStates") : null;
		if (states == null)
		{
			// With no SWorkOrderStates row yet, one is created for the id in the DataObject's
			// SWorkOrder row, so that row must already be present.
			states = new Row("SWorkOrderStates");
			states.set("WORKORDERID", swoDO.getFirstValue("SWorkOrder", "WORKORDERID"));
			states.set("EMAIL_CC", value == null || value.isEmpty() ? null : value);
			swoDO.addRow(states);
		}
		else
		{
			states.set("EMAIL_CC", value == null || value.isEmpty() ? null : value);
			swoDO.updateRow(states);
		}
	}

	public void setEmailIdsTONotify(RequestMaintenance bean, DataObject dobj) throws Exception
	{
		Object cc = dobj.containsTable("SWorkOrderStates") ? dobj.getFirstValue("SWorkOrderStates", "EMAIL_CC") : null;
		// Reverses handleEmailIdsTONotify by turning the comma-joined EMAIL_CC text back into the
		// bean's array. A missing table passes null to the conversion.
		bean.put("email_ids_to_notify", WorkOrderAPIUtil.getInstance().getJSONArrayFromString(cc == null ? null : cc.toString()));
	}

	/** The approvers kept on the request's transient object replace the maintenance's approver rows. */
	public void addApprovalDetails(DataObject swoDO, Long maintenanceId) throws Exception
	{
		WorkOrderTransientObject trans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// An existing maintenance uses its own id, and a new one takes the id of the SWorkOrder
		// row in the DataObject.
		Object woId = maintenanceId != null ? maintenanceId : swoDO.getFirstValue("SWorkOrder", "WORKORDERID");
		if (maintenanceId != null)
		{
			// Stored approvers are deleted directly in the database before the transient object is
			// checked. So when there is no transient object, an existing maintenance ends with no
			// approvers.
			DataAccess.delete(new Criteria(Column.getColumn("SWorkOrderApprovers", "WORKORDERID"), maintenanceId, 0));
		}
		if (trans == null)
		{
			return;
		}
		// Users become rows with APPROVERID and org roles become rows with ORGROLEID. Entries may
		// be {id, ...} objects or bare ids, and a null list adds nothing.
		for (Object[] pair : new Object[][] { { trans.getApproveUserList(), "APPROVERID" }, { trans.getOrgRoleList(), "ORGROLEID" } })
		{
			List list = (List) pair[0];
			for (Object item : list == null ? new ArrayList() : list)
			{
				Object id = item instanceof JSONObject ? ((JSONObject) item).opt("id") : item;
				Row row = new Row("SWorkOrderApprovers");
				row.set("WORKORDERID", woId);
				row.set((String) pair[1], id);
				// Rows are only added to swoDO, so they reach the database when the caller saves
				// that DataObject.
				swoDO.addRow(row);
			}
		}
	}

	/** The maintenance's template tasks, as {id, title} under "tasks". */
	public void appendTemplateTasks(RequestMaintenance bean) throws Exception
	{
		Long templateId = bean.getTemplateID();
		if (templateId == null)
		{
			return;
		}
		DataObject dobj = DataAccess.get("RequestTaskTemplate", new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), templateId, 0));
		JSONArray tasks = new JSONArray();
		if (dobj != null && dobj.containsTable("RequestTaskTemplate"))
		{
			Iterator<Row> rows = dobj.getRows("RequestTaskTemplate");
			while (rows.hasNext())
			{
				Row mapping = rows.next();
				Long taskTemplateId = (Long) mapping.get("TEMPLATEID");
				// a task of the template is a task template's, or its own (a title of the mapping)
				JSONObject data = taskTemplateId == null ? null : SDPAPIUtil.getRefEntityPartialData(Entity.getByName("task_template"), taskTemplateId);
				// The title comes from the named task template, else from the mapping's TITLE,
				// else JSON null. org.json drops a key put with null, so tasks without a task
				// template have no id key, which generateRequest checks for.
				tasks.put(new JSONObject().put("id", taskTemplateId).put("title", data != null ? data.opt("title") : mapping.get("TITLE") != null ? mapping.get("TITLE") : JSONObject.NULL));
			}
		}
		// With no template the bean gets no tasks key, and with a template but no mappings it gets
		// an empty array.
		bean.put("tasks", tasks);
	}

	/** Total cost: the service cost plus the numeric (udf_double...) additional field values. */
	public void appendTotalCost(RequestMaintenance bean)
	{
		double total = bean.optDouble("service_cost", 0d);
		JSONObject udfs = bean.optJSONObject("udf_fields");
		for (String key : udfs == null ? Collections.<String>emptySet() : udfs.keySet())
		{
			if (key.startsWith("udf_double") || key.startsWith("udf_decimal"))
			{
				// Values that are not numbers count as 0. For example, service_cost 100,
				// udf_double_1 25.5 and udf_decimal_2 "abc" give 125.50.
				total += udfs.optDouble(key, 0d);
			}
		}
		// Stored as a two-decimal string formatted in the JVM's default locale, so the decimal
		// separator may be a comma.
		bean.put("total_cost", String.format("%.2f", total));
	}

	/** Fields whose changes go into maintenance history, with their columns. */
	public Map<String, String> getHistoryColumnNameMap()
	{
		return HISTORY_COLUMNS;
	}

	private static String names(List list)
	{
		List<String> out = new ArrayList<String>();
		for (Object o : list == null ? new ArrayList() : list)
		{
			// An object entry shows its name, else its id, and any other entry prints as
			// String.valueOf gives it.
			out.add(o instanceof JSONObject ? ((JSONObject) o).optString("name", ((JSONObject) o).optString("id")) : String.valueOf(o));
		}
		return String.join(", ", out);
	}

	/** "Roles: a, b; Users: c" (a part is left out when empty); null when both are empty. */
	public String getApproversAsString(ArrayList orgRoles, ArrayList users)
	{
		String roles = names(orgRoles);
		String userNames = names(users);
		if (roles.isEmpty() && userNames.isEmpty())
		{
			return null;
		}
		// For example, roles [{name: CAB}] and users [{id: 5}] give "Roles: CAB; Users: 5". The
		// separator appears only when both parts have text.
		return (roles.isEmpty() ? "" : "Roles: " + roles) + (!roles.isEmpty() && !userNames.isEmpty() ? "; " : "")
				+ (userNames.isEmpty() ? "" : "Users: " + userNames);
	}

	private static String time(JSONObject obj)
	{
		if (obj == null)
		{
			return "";
		}
		if (obj.has("display_value"))
		{
			return obj.optString("display_value");
		}
		// display_value wins. Otherwise hours and minutes are zero-padded, so hours 9 and minutes
		// 5 give 09:05. Otherwise the value text is used, and a null object gives an empty string.
		return obj.has("hours") ? String.format("%02d:%02d", obj.optInt("hours"), obj.optInt("minutes")) : obj.optString("value");
	}

	private static String list(JSONArray arr)
	{
		List<String> out = new ArrayList<String>();
		for (int i = 0; arr != null && i < arr.length(); i++)
		{
			out.add(String.valueOf(arr.opt(i)));
		}
		return String.join(", ", out);
	}

	/** {"type": "never"|"after"|"on", "count": n, "date": {...}} as text. */
	public String transformRepeatEndJSONForHistory(JSONObject json)
	{
		String type = json.optString("type");
		if ("after".equalsIgnoreCase(type))
		{
			return "After " + json.optInt("count") + " occurrences";
		}
		if ("on".equalsIgnoreCase(type))
		{
			return "On " + time(json.optJSONObject("date"));
		}
		// Any type other than after or on, including a missing one, reads as Never. Type after
		// with count 5 gives "After 5 occurrences".
		return "Never";
	}

	/** {"days": [...], "time": {...}} as "Every monday, friday at 09:00". */
	public String transformWeeklyJSONForHistory(JSONObject json)
	{
		// The " at " part appears only when the JSON has a time key. Days [monday, friday] give
		// "Every monday, friday".
		return "Every " + list(json.optJSONArray("days")) + (json.has("time") ? " at " + time(json.optJSONObject("time")) : "");
	}

	/** {"months": [...], "day": n, "time": {...}} as "Day n of january, june at 09:00". */
	public String transformMonthlyJSONForHistory(JSONObject json)
	{
		return "Day " + json.optInt("day") + " of " + list(json.optJSONArray("months"))
				+ (json.has("time") ? " at " + time(json.optJSONObject("time")) : "");
	}

	/** {"month": m, "day": n, "time": {...}} as "Every year on m n at 09:00". */
	public String transformYearlyJSONForHistory(JSONObject json)
	{
		return "Every year on " + json.optString("month") + " " + json.optInt("day")
				+ (json.has("time") ? " at " + time(json.optJSONObject("time")) : "");
	}

	/** Meta info for the advanced filter: fields that cannot be searched are left out. */
	public JSONObject getMaintenanceAdvFilterMetaInfo(JSONObject metaInfo)
	{
		JSONObject fields = metaInfo.optJSONObject("fields");
		if (fields != null)
		{
			for (String key : new String[] { "description", "email_ids_to_notify", "resources", "service_approvers", "tasks",
					"weekly", "monthly", "yearly", "repeat_end", "attachments" })
			{
				// Removes the keys from the passed meta info itself and returns that same object,
				// so the caller's object changes too.
				fields.remove(key);
			}
		}
		return metaInfo;
	}

	/** Adds a request from the maintenance's request fields now, and records it in the maintenance history. */
	public APIResult generateRequest(APIRequest apiRequest) throws Exception
	{
		EntityBeanObject maintenance = SDPAPIUtil.getEntityBeanObject("request_maintenance", apiRequest.entityId);
		if (maintenance == null)
		{
			// An unknown maintenance id fails the call before any request is built.
			throw new com.calvodex.sdpod.v3api.SDPAPIException(4007);
		}
		JSONObject request = new JSONObject();
		for (String field : REQUEST_FIELDS)
		{
			// Absent and JSON-null fields are skipped, so the add API sees only values that are
			// set.
			if (maintenance.has(field) && !maintenance.isNull(field))
			{
				request.put(field, maintenance.get(field));
			}
		}
		APIRequest add = SDPAPIUtil.invokeAddAPI("request", null, new JSONObject().put("request", request), apiRequest.userId,
				true, false, true, false, null, false, true);
		if (SDPAPIUtil.isAPICallSuccessfull(add))
		{
			// Everything below runs only when the add succeeded. The id goes through
			// String.valueOf, so a numeric id and a text id both parse.
			Long requestId = Long.valueOf(String.valueOf(((JSONObject) add.er.getData()).get("id")));
			// The template's tasks (appendTemplateTasks) are added to the generated request, each naming its task template.
			JSONArray tasks = maintenance.optJSONArray("tasks");
			for (int i = 0; tasks != null && i < tasks.length(); i++)
			{
				APIRequest task = SDPAPIUtil.invokeAddAPI("request_task", "/requests/" + requestId + "/tasks",
						new JSONObject().put("title", tasks.getJSONObject(i).get("title")).putOpt("template", tasks.getJSONObject(i).has("id") ? new JSONObject().put("id", tasks.getJSONObject(i).get("id")) : null), apiRequest.userId, true, false, true, false, null, false, true);
				if (!SDPAPIUtil.isAPICallSuccessfull(task))
				{
					// A failed task is logged with its first failure and the loop goes on, so the
					// request keeps whichever tasks were added.
					LOGGER.log(Level.WARNING, "Task {0} of request {1} was not added: {2}", new Object[] { tasks.getJSONObject(i).opt("title"), requestId, task.er.getFirstFailure() });
				}
			}
			// The generated request is linked to its schedule (read back as the schedule's request_events).
			Row link = new Row("PMTaskToWorkOrder");
			link.set("WORKORDERID", requestId);
			link.set("SWORKORDERID", apiRequest.entityId);
			DataObject linkDO = DataAccess.constructDataObject();
			linkDO.addRow(link);
			DataAccess.add(linkDO);
			List<FieldDiff> diffs = new ArrayList<FieldDiff>();
			diffs.add(new FieldDiff("request", null, request.optString("subject")));
			// The maintenance's history records the new request's subject as the new value, with
			// the request id as DESCRIPTION.
			ProjectAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, diffs, "newrequest", new JSONObject().put("WORKORDERID", apiRequest.entityId)
					.put("ENTITY", "request_maintenance").put("DESCRIPTION", String.valueOf(requestId)), "SWorkOrderHistory", "SWorkOrderHistoryDiff");
		}
		// The add API's result is returned either way, and on failure no tasks, link or history
		// are written.
		return add.result;
	}
}
