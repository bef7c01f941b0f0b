/*
 * Adapts the generic workflow rule utility to requests. It decides which request fields rules and
 * notifications may use, and turns notification placeholders into recipient ids or addresses. It
 * also reshapes diff, data and script JSON for external actions between old and new UDF layouts,
 * and writes Admin system-log entries for rule and group changes. The shared instance comes from
 * the base class registry under "request" and is cached in a static field. Several steps share
 * state through the current API request, whose transient values and transient object carry
 * approval levels, alternative diff data and the workflow-context flag.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.RequestNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWorkFlowRuleUtil extends WorkFlowRuleUtil
{
	private static Logger logger = Logger.getLogger(RequestWorkFlowRuleUtil.class.getName());
	/**
	 * Cached shared instance; set by getInstance only once the base registry supplies one, so it
	 * stays null until then.
	 */
	private static RequestWorkFlowRuleUtil requestWorkFlowRuleUtil = null;

	/**
	 * Construction is left to the base class registry; getInstance obtains the instance through
	 * WorkFlowRuleUtil.getInstance("request") and casts it to this class.
	 */
	protected RequestWorkFlowRuleUtil()
	{
	}

	/**
	 * Operation names that isRequestSpecificReturnActions treats as request-specific return
	 * actions; an anonymous HashSet subclass adds the seven names in its initializer block once,
	 * when the class loads.
	 */
	public static final HashSet<String> REQUEST_RETURN_ACTIONS = new HashSet<String>()
	{

		{
			add("ADD_NOTE");
			add("ADD_APPROVAL_STAGE");
			add("SET_APPROVAL_STAGE");
			add("ADD_APPROVAL_LEVEL");
			add("SET_APPROVAL_LEVEL");
			add("ADD_APPROVAL");
			add("SET_APPROVAL");
		}
	};

	/**
	 * Returns a fresh list on every call, so a caller that edits the result does not change what
	 * later callers receive.
	 */
	public static ArrayList<String> supportedModuleTypes()
	{
		ArrayList<String> moduleTypeList = new ArrayList<String>();
		moduleTypeList.add("incident_request");
		moduleTypeList.add("service_request");
		return moduleTypeList;
	}

	/**
	 * Lazy lookup: when the registry returns an empty Optional the field stays null, null is
	 * returned, and the next call asks the registry again.
	 */
	public static RequestWorkFlowRuleUtil getInstance() throws Exception
	{
		if (requestWorkFlowRuleUtil == null)
		{
			Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance("request");
			if (util.isPresent())
			{
				requestWorkFlowRuleUtil = (RequestWorkFlowRuleUtil) util.get();
			}
		}
		return requestWorkFlowRuleUtil;
	}

	/**
	 * Request-specific internal events take precedence: a name matching a constant of
	 * WorkOrderAPIUtil.INTERNAL_OPERATIONS resolves to it, and only a name unknown there, which
	 * makes valueOf throw IllegalArgumentException, falls back to the base class resolution.
	 */
	@Override
	public EntityInternalEvent getEntityInternalEventForString(String entityInternalEventStr)
	{
		try
		{
			return WorkOrderAPIUtil.INTERNAL_OPERATIONS.valueOf(entityInternalEventStr);
		}
		catch (IllegalArgumentException e)
		{
			return super.getEntityInternalEventForString(entityInternalEventStr);
		}
	}

	/**
	 * Exact, case-sensitive membership test against REQUEST_RETURN_ACTIONS; a null name is simply
	 * not found, because HashSet accepts null lookups.
	 */
	public Boolean isRequestSpecificReturnActions(String operationName)
	{
		return REQUEST_RETURN_ACTIONS.contains(operationName);
	}

	/**
	 * Filters fields before the base class builds their dollar-variable JSON. A field referring to
	 * the asset entity is dropped when the Assets module is off. If an API request is in context,
	 * service_cost, total_cost, service_sla and editor are dropped unless the service catalog
	 * module is enabled and the context param equals "service". With no API request in context
	 * they pass through. Any exception during these checks is printed and the field still reaches
	 * the base method.
	 */
	@Override
	protected void setDollarVarJSONForField(Field field, Field udfFieldHolder, APIRequest request, String xPath,
			String displayName, EntityOrRelationshipResponse response) throws Exception
	{
		try
		{
			if (field.getRefEntity() != null)
			{
				String refEntityName = field.getRefEntityName();
				if (refEntityName.equals("asset") && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
				{
					return;
				}
			}
			// The if without braces nests the API-request check under this field-name test, so
			// only these four names are subject to the service-catalog rule.
			if ("service_cost".equals(field.getName()) || "total_cost".equals(field.getName()) || "service_sla".equals(field.getName()) || "editor".equals(field.getName()))
				if (APIContext.getAPIRequest() != null)
				{
					// Missing input data yields a null context param, which the next test treats
					// the same as a non-service param, dropping the field.
					String forParam = APIContext.getAPIRequest().inputData != null
							? APIContext.getAPIRequest().inputData.getContextParam() : null;
					if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() || forParam == null
							|| !"service".equals(forParam))
					{
						return;
					}
				}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.setDollarVarJSONForField(field, udfFieldHolder, request, xPath, displayName, response);
	}

	/**
	 * Dynamic fields bypass the whitelist; every other field must appear in
	 * getFieldsSupportedForNotification, which rebuilds its list on each call, before the base
	 * class decides.
	 */
	@Override
	protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath)
			throws Exception
	{
		if (!field.isDynamicField() && !getFieldsSupportedForNotification().contains(field.getName()))
		{
			return false;
		}
		return super.includeFieldAsDollarVariable(field, holder, apiRequest, xPath);
	}

	/**
	 * Only templates whose module name equals "request", ignoring case, require the HelpdeskConfig
	 * role; templates of any other module pass without a role check, and info, definedRoles and
	 * apiRequest are not consulted.
	 */
	public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles,
			NotificationTemplateBean eob, APIRequest apiRequest) throws Exception
	{
		if ("request".equalsIgnoreCase(eob.getModuleName())
				&& !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig"))
		{
			return false;
		}
		return true;
	}

	public boolean isNotificationDollarVariableOperationAuthorized() throws Exception
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig");
	}

	/**
	 * Supplies the request notification dispatcher as this module's default dispatcher class for
	 * the base class.
	 */
	protected Class getDefaultNotificationActionDispatcherClass()
	{
		return RequestNotificationActionDispatcher.class;
	}

	/**
	 * Composes one readable sentence for an added, updated or deleted workflow group and records
	 * it as an Admin system-log entry whose category is groupType followed by " Group". ADD writes
	 * every listed attribute; UPDATE writes name and description only when fieldDiff has those
	 * keys. Example with groupType "G", id 7 and name "Ops": ADD starts "New G Group Created. Id -
	 * 7, Name - Ops, Description - ". An operation other than ADD, UPDATE or DELETE logs an empty
	 * message.
	 */
	public void populateSystemLogForWFGroup(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff, String groupType) throws Exception
	{
		StringBuffer resultStr = new StringBuffer();
		if (operation.equals(EntityOperation.ADD))
		{

			resultStr.append("New " + groupType + " Group Created. ");
			resultStr.append("Id - " + resultJSON.optString("id"));
			resultStr.append(", Name - " + resultJSON.optString("name"));
			resultStr.append(", Description - " + resultJSON.optString("description"));
			// optJSONObject returns null for a missing or non-object site, and
			// JSONObject.NULL.equals treats null as equal, so the site part appears only for a
			// real site object.
			if (resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site")))
			{
				JSONObject siteJson = resultJSON.optJSONObject("site");
				resultStr.append(", Site - " + siteJson.optString("name") + " (id - " + siteJson.optString("id") + ")");
			}
			// Any non-empty module_type other than "incident_request" is shown as "Service".
			if (resultJSON.has("module_type") && !resultJSON.optString("module_type").equals("")
					&& resultJSON.optString("module_type") != null)
			{
				resultStr.append(", Type - "
						+ (("incident_request".equals(resultJSON.optString("module_type"))) ? "Incident" : "Service"));
			}
		}

		else if (operation.equals(EntityOperation.UPDATE))
		{
			resultStr.append(groupType + " Group Updated. ");
			resultStr.append("Id - " + resultJSON.optString("id"));
			// A null fieldDiff still logs the id, but no changed attributes.
			if (fieldDiff != null)
			{
				if (fieldDiff.containsKey("name"))
				{
					resultStr.append(", Name - " + resultJSON.optString("name") + " ");
				}
				if (fieldDiff.containsKey("description"))
				{
					resultStr.append(", Description - " + resultJSON.optString("description"));
				}
			}
		}
		else if (operation.equals(EntityOperation.DELETE))
		{
			resultStr.append(groupType + " Group Deleted. ");
			resultStr.append("Id - " + resultJSON.optString("id"));
			resultStr.append(", Name - " + resultJSON.optString("name"));
			if (resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site")))
			{
				JSONObject siteJson = resultJSON.optJSONObject("site");
				resultStr.append("Site - " + siteJson.optString("name") + " (id - " + siteJson.optString("id") + ") ");
			}
			if (resultJSON.has("module_type") && !resultJSON.optString("module_type").equals("")
					&& resultJSON.optString("module_type") != null)
			{
				resultStr.append("Module type - "
						+ (("incident_request".equals(resultJSON.optString("module_type"))) ? "Incident" : "Service"));
			}
		}
		// EntitySysLogger.OPERATION_MAP converts the entity operation into the code stored with
		// the log entry.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", groupType + " Group", resultStr.toString(), "", 2,
				EntitySysLogger.OPERATION_MAP.get(operation));
	}

	/**
	 * Same logging scheme as populateSystemLogForWFGroup, here for a single rule whose log
	 * category is ruleType itself: ADD writes the full configuration including events and cascade
	 * flags, DELETE writes id, name and group, and UPDATE writes only attributes whose keys appear
	 * in fieldDiff.
	 */
	public void populateSystemLogForWFRule(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff, String ruleType) throws Exception
	{
		StringBuffer resultStr = new StringBuffer();

		if (operation.equals(EntityOperation.ADD))
		{

			resultStr.append("New " + ruleType + " Created");
			resultStr.append("Id - " + resultJSON.optString("id"));
			resultStr.append(", Name - " + resultJSON.optString("name"));
			resultStr.append(", Description - " + resultJSON.optString("description"));
			resultStr.append(", Enabled - " + resultJSON.optString("is_enabled"));
			if (resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group")))
			{
				resultStr
						.append(", Group  - " + resultJSON.optJSONObject("group").optString("name") + "( Id : "
								+ resultJSON.optJSONObject("group").optString("id") + ")");
			}
			if (resultJSON.has("module_type") && !resultJSON.optString("module_type").equals("")
					&& resultJSON.optString("module_type") != null)
			{
				resultStr.append("Module type - "
						+ (("incident_request".equals(resultJSON.optString("module_type"))) ? "Incident" : "Service"));
			}
			// Each event's display_name is appended followed by a space; events [{display_name:
			// "Create"}, {display_name: "Edit"}] give ", Execute During - Create Edit ".
			JSONArray events = resultJSON.optJSONArray("events");
			resultStr.append(", Execute During - ");
			for (int i = 0; i < events.length(); i++)
			{
				resultStr.append(events.optJSONObject(i).opt("display_name") + " ");
			}
			resultStr.append(", Skip all rules in current group - " + resultJSON.optString("cascade_to_next_group"));
			resultStr.append(", Execute on first match - " + resultJSON.optString("execute_on_first_match"));
			resultStr.append(", Cascade to Next Rule - " + resultJSON.optString("is_cascade"));
		}
		else if (operation.equals(EntityOperation.DELETE))
		{
			resultStr.append(ruleType + " Deleted. ");
			resultStr.append("Id - " + resultJSON.optString("id"));
			resultStr.append(", Name - " + resultJSON.optString("name"));
			if (resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group")))
			{
				resultStr
						.append(", Group  - " + resultJSON.optJSONObject("group").optString("name") + "( Id : "
								+ resultJSON.optJSONObject("group").optString("id") + ")");
			}

		}
		else if (operation.equals(EntityOperation.UPDATE))
		{
			resultStr.append(ruleType + " Updated. ");
			resultStr.append("Id - " + resultJSON.optString("id"));

			if (fieldDiff != null)
			{
				if (fieldDiff.containsKey("name"))
				{
					resultStr.append(", Name - " + resultJSON.optString("name"));
				}
				if (fieldDiff.containsKey("description"))
				{
					resultStr.append(", Description - " + resultJSON.optString("description"));
				}
				if (fieldDiff.containsKey("is_enabled"))
				{
					resultStr.append(", Enabled - " + resultJSON.optString("is_enabled"));
				}
				// The group is written only when it changed and the result still holds a group
				// object, so clearing the group leaves no Group part.
				if (fieldDiff.containsKey("group") && resultJSON.has("group")
						&& !JSONObject.NULL.equals(resultJSON.optJSONObject("group")))
				{
					resultStr.append(", Group  - " + resultJSON.optJSONObject("group").optString("name") + "( Id : "
							+ resultJSON.optJSONObject("group").optString("id") + ")");
				}
				if (fieldDiff.containsKey("events"))
				{
					JSONArray events = resultJSON.optJSONArray("events");
					resultStr.append(", Execute During - ");
					for (int i = 0; i < events.length(); i++)
					{
						resultStr.append(events.optJSONObject(i).opt("display_name") + " ");
					}
				}
				if (fieldDiff.containsKey("cascade_to_next_group"))
				{
					resultStr.append(
							", Skip all rules in current group - " + resultJSON.optString("cascade_to_next_group"));
				}
				if (fieldDiff.containsKey("execute_on_first_match"))
				{
					resultStr.append(", Execute on first match - " + resultJSON.optString("execute_on_first_match"));
				}
				if (fieldDiff.containsKey("is_cascade"))
				{
					resultStr.append(", Cascade to Next Rule - " + resultJSON.optString("is_cascade"));
				}
			}

		}
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", ruleType, resultStr.toString(), "", 2,
				EntitySysLogger.OPERATION_MAP.get(operation));
	}

	/**
	 * Whitelist of request field names usable as notification dollar variables, rebuilt on every
	 * call. The base list holds 54 names; an MSP or SCP deployment adds "account", and an SCP
	 * licence further adds subaccount and product and removes department, site, primary_asset,
	 * service_cost, total_cost and on_behalf_of.
	 */
	public static ArrayList<String> getFieldsSupportedForNotification() throws Exception
	{
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("id");
		fields.add("subject");
		fields.add("description");
		fields.add("impact_details");
		fields.add("content");
		fields.add("time_elapsed");
		fields.add("email_ids_to_notify");
		fields.add("closure_code");
		fields.add("closure_comments");
		fields.add("impact");
		fields.add("status");
		fields.add("requester");
		fields.add("created_by");
		fields.add("created_time");
		fields.add("responded_time");
		fields.add("due_by_time");
		fields.add("completed_time");
		fields.add("mode");
		fields.add("sla");
		fields.add("department");
		fields.add("site");
		fields.add("template");
		fields.add("first_response_due_by_time");
		fields.add("service_category");
		fields.add("resolved_time");
		fields.add("last_updated_time");
		fields.add("is_overdue");
		fields.add("is_first_response_overdue");
		fields.add("is_fcr");
		fields.add("approval_status");
		fields.add("group");
		fields.add("technician");
		fields.add("priority");
		fields.add("level");
		fields.add("category");
		fields.add("subcategory");
		fields.add("item");
		fields.add("urgency");
		fields.add("request_type");
		fields.add("primary_asset");
		fields.add("has_notes");
		fields.add("has_linked_requests");
		fields.add("has_dependency");
		fields.add("is_reopened");
		fields.add("editor");
		fields.add("on_behalf_of");
		fields.add("is_shared");
		fields.add("service_cost");
		fields.add("total_cost");
		fields.add("ola_due_by_time");
		fields.add("scheduled_start_time");
		fields.add("scheduled_end_time");
		fields.add("udf_fields");
		fields.add("repeat_count");

		// changing schema : remove department ,site,asset and cost from scp
		if (ServiceDeskUtil.isMSPOrSCP())
		{
			fields.add("account");
			if (ServiceDeskUtil.isSCPLicense())
			{
				fields.add("subaccount");
				fields.add("product");
				// ArrayList.remove(Object) drops the first equal element; each name occurs once in
				// the list, so each removal clears it entirely.
				fields.remove("department");
				fields.remove("site");
				fields.remove("primary_asset");
				fields.remove("service_cost");
				fields.remove("total_cost");
				fields.remove("on_behalf_of");
			}
		}
		return fields;
	}

	/**
	 * Delegates unchanged to the base class; the request module adds no display conversion for
	 * rule values.
	 */
	@Override
	public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception
	{
		Object returnValue = super.getDisplayValueForRule(field, inputFieldName, fieldValue);
		return returnValue;
	}

	/**
	 * Cleans up a notification template after its business-rule action goes away. For a
	 * notification action with a template id, it reads WFNotificationAction rows matched against
	 * that id. Only when the result is null or lacks that table is the notification_template
	 * entity deleted through an internal delete API call. A failed call is logged with its
	 * messages. Any exception, including a cast failure for a bean of another type, is logged and
	 * swallowed, so callers never see an error from here.
	 */
	public void deleteBRNotificationTemplates(EntityBeanObject entityJSON) throws Exception
	{
		try
		{
			WFActionBean actionBean = (WFActionBean) entityJSON;
			WorkFlowConfig.ActionType actType = WorkFlowConfig.ActionType
					.getValueForString(actionBean.getActionType());
			if (actionBean == null || !WorkFlowConfig.ActionType.NOTIFICATION.equals(actType))
			{
				return;
			}
			WFNotificationBean notification = (actionBean).getNotificationAction();
			if (notification.getNotificationTemplateID() == null)
			{
				return;
			}
			Long templateId = notification.getNotificationTemplateID();
			Criteria templateCrit = new Criteria(
					Column.getColumn("WFNotificationAction", "NOTIFICATIONCONTENTID"), templateId,
					0);
			DataObject notifTemplateDO = DataAccessUtil.getInstance().get("WFNotificationAction", templateCrit);

			if (notifTemplateDO == null || !notifTemplateDO.containsTable("WFNotificationAction"))
			{
				InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder
						.getBuilderForDeleteAPI(Entity.getByName("notification_template"), templateId)
						.buildAndInvoke();
				if (!result.isAPICallSuccessfull())
				{
					logger.log(Level.SEVERE, "Error ocurred while deleting notification template : {0}",
							result.getApiResult().er.getMessages());
					return;
				}
				logger.log(Level.INFO, "Notification template :{0} deleted successfully", new Object[]
				{ templateId });
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception occurred while deleting notification template . Exception : {0}",
					new Object[]
			{ e });
			e.printStackTrace();
		}

	}

	/**
	 * Prepares the diff sent to an external action. The current_user and current_scheduled_timer
	 * keys are removed from the "new" side first. If the API request carries a
	 * DIFF_DATA_FOR_OLD_IMPL transient value, it overrides the diff: when it holds both "new" and
	 * "old", only those two are replaced; otherwise every top-level key it has is copied over,
	 * replacing equal keys. The adjusted diff then goes to the base implementation.
	 */
	@Override
	protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO,
			EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON) throws Exception
	{
		// isNull is true for a missing key as well as a JSON null, so getJSONObject runs only when
		// "new" is present.
		if ((diffJSON != null) && (!diffJSON.isNull("new")) && (diffJSON.getJSONObject("new").has("current_user")))
		{
			diffJSON.getJSONObject("new").remove("current_user");
		}
		if ((diffJSON != null) && (!diffJSON.isNull("new")) && (diffJSON.getJSONObject("new").has("current_scheduled_timer")))
		{
			diffJSON.getJSONObject("new").remove("current_scheduled_timer");
		}

		// Requires an API request in context, since getTransientValue is called on it directly.
		final JSONObject diff = (JSONObject) APIContext.getAPIRequest().getTransientValue("DIFF_DATA_FOR_OLD_IMPL");
		if (diff != null)
		{
			if (diff.has("new") && diff.has("old"))
			{
				diffJSON.put("new", diff.get("new"));
				diffJSON.put("old", diff.get("old"));
			}
			else
			{
				diff.keys().forEachRemaining(key -> {
					diffJSON.put(key, diff.get(key));
				});
			}
		}
		super.modifyDiffJSONforExternalAction(workFlowExecutionIO, bindings, externalAction, diffJSON);
	}

	/**
	 * Reads the trashed flag of the new WorkOrder; with no new entity object the instance counts
	 * as not trashed.
	 */
	public boolean isTrashedInstance(EntityDOHolder bindings) throws Exception
	{
		if (bindings.getNewEntityObject() != null)
		{
			return ((WorkOrder) bindings.getNewEntityObject()).getIsTrashed();
		}
		return false;
	}

	/**
	 * Validation by existence: any NotificationContent row matched against the template id lets
	 * the call return, while an empty or null result throws SDPAPIException 4001 keyed to
	 * notification_action.notification_template.
	 */
	public void validateRequestBRNotificationTemplate(Long templateId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		Criteria Dynacrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), templateId,
				0);
		sql.setCriteria(Dynacrit);
		DataObject notificationDO = DataAccessUtil.getInstance().get(sql);
		if (notificationDO != null && !notificationDO.isEmpty())
		{
			return;
		}
		else
		{
			throw new SDPAPIException(4001, "notification_action.notification_template");
		}
	}

	/**
	 * Narrows the base partial-data transform to user-type fields. Each given path is resolved
	 * against the entity; paths that resolve to no field are skipped, and only fields whose
	 * referenced entity is named "user" or "technician" are kept. If path a refers to a user field
	 * and path b to a plain text field, the base method receives only [a]. When nothing qualifies
	 * the base method is not called at all.
	 */
	@Override
	protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject,
			List<String> userGivenFields) throws Exception
	{

		List<String> userGivenFieldsForUserEntity = new ArrayList<String>();

		for (String fieldName : userGivenFields)
		{
			Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);

			if (field == null)
			{
				// ignore
			}
			else if (field.getRefEntity() != null && (field.getRefEntity().getName().equals("user")
					|| field.getRefEntity().getName().equals("technician")))
			{
				userGivenFieldsForUserEntity.add(fieldName);
			}
		}
		if (!userGivenFieldsForUserEntity.isEmpty())
		{
			super.transformPartialDataInJSON(entity, entityBeanObject, userGivenFieldsForUserEntity);
		}
	}

	/**
	 * Base cleanup runs first, then request date-time values are handled on the same bean, which
	 * must therefore be a WorkOrder.
	 */
	@Override
	protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception
	{
		super.removeInternalFieldsAndModifyJSON(eob);
		WorkOrderAPIUtil.getInstance().handleDateTimeValues((WorkOrder) eob);
	}

	/**
	 * Any param other than "service", null included, is allowed; "service" is allowed only when
	 * the service catalog module is enabled. If that check throws, the stack trace is printed and
	 * the answer is false.
	 */
	public boolean isNotificationForParamIsAllowedForModule(String forParam)
	{
		try
		{
			return (!"service".equals(forParam) || ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Shapes the input handed to a request script. For the request module the approved and current
	 * stages are copied under both the _level and _stage names, then backward compatibility runs
	 * in script-input mode. Order matters: the compatibility check reads parent_module, and this
	 * method sets parent_module to "request" only afterwards, so a first pass sees it unset and
	 * can flag a conversion to the new format.
	 */
	protected void modifyScriptInputJSON(final WorkFlowExecutionIO workFlowExecutionIO,
			final ExternalActionExecutorData externalActionExecutorData, final JSONObject sciptInputJSON)
			throws Exception
	{
		if ("request".equals(externalActionExecutorData.module))
		{
			// Each stage is written only when non-null, so a missing stage leaves both of its keys
			// absent rather than set to null.
			if (externalActionExecutorData.approvedStage != null)
			{
				sciptInputJSON.put("approved_level", externalActionExecutorData.approvedStage);
				sciptInputJSON.put("approved_stage", externalActionExecutorData.approvedStage);
			}
			if (externalActionExecutorData.currentStage != null)
			{
				sciptInputJSON.put("current_level", externalActionExecutorData.currentStage);
				sciptInputJSON.put("current_stage", externalActionExecutorData.currentStage);
			}
		}

		// for backward compatibility
		handleBackwardCompatibility(externalActionExecutorData, WorkFlowConfig.ActionType.SCRIPT, null, null, true);

		if (!"request".equals(externalActionExecutorData.getAdditionalProps().get("parent_module")))
		{
			externalActionExecutorData.getAdditionalProps().put("parent_module", "request");
		}

	}

	/**
	 * Fills approval stages from transient values stored on the current API request under
	 * approved_level and current_level; both must be Integer or null. If no current level was
	 * stored and the request has an entity id, the level column of the current approval level row
	 * is used; a null row leaves currentStage null.
	 */
	protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception
	{
		externalExecutorData.approvedStage = (Integer) APIContext.getAPIRequest()
				.getTransientValue("approved_level");
		externalExecutorData.currentStage = (Integer) APIContext.getAPIRequest()
				.getTransientValue("current_level");
		if ((externalExecutorData.currentStage == null) && APIContext.getAPIRequest().entityId != null)
		{
			Row currentLevelRow = RequestMLAUtil.getInstance()
					.getCurrentApprovalLevelRow(APIContext.getAPIRequest().entityId);
			if (currentLevelRow != null)
			{
				externalExecutorData.currentStage = currentLevelRow.getInt("level");
			}
		}
	}

	/**
	 * Service requests take the SLA id from their service SLA, when both it and its SLA are set;
	 * incident requests use their own SLA id. A null id gives an empty Optional without a lookup,
	 * and a null lookup result also becomes empty through Optional.ofNullable.
	 */
	public Optional<HashMap> getSLADetails(EntityBeanObject bean, WorkFlowExecutionIO workFlowExecutionIO)
			throws Exception
	{
		WorkOrder woBean = (WorkOrder) bean;
		Long slaID = null;
		if(woBean.getIsServiceRequest())
		{
			if(woBean.getServiceSLA() != null && woBean.getServiceSLA().getSLA() != null)
			{
				slaID = woBean.getServiceSLA().getSLA().getId();
			}
		}
		else
		{
			slaID = woBean.getSLAId();
		}	
		if (slaID != null)
		{
			
			return Optional.ofNullable(WorkOrderTimerUtil.getInstance().getSLADetails(slaID, woBean.getSiteID(), "SLA",
					null, woBean.getIsServiceRequest()));
		}
		return Optional.empty();
	}	

	/**
	 * Running means the status is pending and does not stop the clock. Any exception, including a
	 * missing or non-WorkOrder bean, prints its trace and answers true, so failures count as
	 * running.
	 */
	public boolean isTicketInRunningStatus(EntityDOHolder bindings)
	{
		try
		{
			WorkOrder woBean = (WorkOrder) bindings.getNewEntityObject();
			Long statusID = woBean.getStatusID();
			return (HdServiceDeskUtil.getInstance().getIsPending(statusID)
					&& !HdServiceDeskUtil.getInstance().getStatusStopClock(statusID));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * For a dynamic, selectable field with a LIKE, NOTLIKE, SW or EW condition, the criteria is
	 * left untouched and the base transformation is skipped; every other field and condition goes
	 * to the base. The criteria must contain "condition", since getString throws when it is
	 * missing.
	 */
	@Override
	public void transformCriteria(JSONObject criteria, String fieldString, Entity module, Entity ruleModule)
			throws Exception
	{
		Field field = getField(WorkFlowRuleUtil.removeParenthesis(fieldString), module, ruleModule);
		String condition = criteria.getString("condition");
		if (field.isDynamicField() && field.isSelectable() && (Operation.Conditions.LIKE.getKey().equals(condition)
				|| Operation.Conditions.NOTLIKE.getKey().equals(condition)
				|| Operation.Conditions.SW.getKey().equals(condition)
				|| Operation.Conditions.EW.getKey().equals(condition)))
		{
			return;
		}

		super.transformCriteria(criteria, fieldString, module, ruleModule);
	}

	/**
	 * The user of the API request must hold CommonRequestConfig; then only GET operations, or any
	 * operation on a bean whose type is "sub_rules", are allowed. Without the role the answer is
	 * false, and authInfo is not consulted.
	 */
	public Boolean checkActionAuthorization(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest)
			throws Exception
	{
		ArrayList<String> actionConfigRoles = new ArrayList<String>();
		actionConfigRoles.add("CommonRequestConfig");
		String[] actionConfigRoleArray = actionConfigRoles.toArray(new String[0]);

		if (HdServiceDeskUtil.getInstance().isUserContainsRole(actionConfigRoleArray, apiRequest.userId, false))
		{
			return ((apiRequest.operation == EntityOperation.GET) || ("sub_rules".equals(actionBean.get("type"))));
		}
		return false;
	}

	/**
	 * Returns a map holding a fresh transient object under WORKORDER_TRANSIENT_OBJECT, flagged to
	 * skip the template mandatory-field check and the closing-rule check; neither argument is
	 * used.
	 */
	public HashMap getTransientMapForTimerDuringRulesUpdate(WorkFlowExecutionIO workFlowExecutionIO,
			EntityDOHolder bindings)
	{
		WorkOrderTransientObject obj = new WorkOrderTransientObject();
		obj.setSkipTemplateMandatoryFieldsCheck(true);
		obj.setSkipCheckForClosingRules(true);
		HashMap transientObj = new HashMap();
		transientObj.put("WORKORDER_TRANSIENT_OBJECT", obj);
		return transientObj;
	}
	
	/**
	 * Turns a placeholder id into recipient user ids for a request notification. The placeholder's
	 * name is fetched once and compared, ignoring case, against a chain of names that add owner,
	 * requester, group, shared, task or linked users; null ids are skipped. In e-mail mode,
	 * cc_users and email_ids_to_notify add no ids and instead extend the notification's To or CC
	 * address text. Separately, any name containing "approvers" appends approver ids. An unmatched
	 * name yields an empty list.
	 */
	@Override
	public List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean,
			WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail,
			WorkFlowNotificationActionDispatcher.NotificationAddressType addressType,
			WorkFlowExecutionIO workFlowExecutionIO) throws Exception
	{
		WorkOrder woBean = (WorkOrder) bean;
		Long entityID = bean.getId();
		WorkFlowConfig.NotificationModeType mode = notificationActionDetail.getNotificationMode();

		List<Long> userIds = new ArrayList<Long>();
		String placeHolder = HdServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderID, "NAME");
		if ("ticket_owner".equalsIgnoreCase(placeHolder))
		{
			Long userId = woBean.getTechnicianID();
			if (userId != null)
			{
				userIds.add(userId);
			}
		}
		else if ("requester".equalsIgnoreCase(placeHolder))
		{
			Long userId = woBean.getRequesterID();
			if (userId != null)
			{
				userIds.add(userId);
			}
		}
		else if ("on_behalf_of".equalsIgnoreCase(placeHolder))
		{
			Long userId = woBean.getOBOUserId();
			if (userId != null)
			{
				userIds.add(userId);
			}
		}
		else if ("editor".equalsIgnoreCase(placeHolder))
		{
			Long userId = woBean.getEditorID();
			if (userId != null)
			{
				userIds.add(userId);
			}
		}
		else if (("cc_users".equalsIgnoreCase(placeHolder)
				|| "email_ids_to_notify".equalsIgnoreCase(placeHolder))
				&& mode == WorkFlowConfig.NotificationModeType.E_MAIL)
		{
			String cc_users = null;
			if ("cc_users".equalsIgnoreCase(placeHolder))
			{
				cc_users = WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString((JSONArray) woBean.opt("email_cc"), ",");
			}
			else
			{
				cc_users = WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString((JSONArray) woBean.opt("email_ids_to_notify"), ",");
			}
			String address = null;
			// Blank lists change nothing. Otherwise the de-duplicated comma-separated list is
			// appended after a comma, so an existing To address "A" with list "B,C" becomes
			// "A,B,C"; a null address is replaced by the list itself. Address types other than TO
			// and CC are ignored.
			if (cc_users != null && !cc_users.trim().equals(""))
			{
				switch (addressType)
				{
					case TO:
					{
						address = notificationActionDetail.getToAddress();
						address = (address == null) ? cc_users : (address + "," + cc_users);
						notificationActionDetail.setToAddress(address);
						break;
					}
					case CC:
					{
						address = notificationActionDetail.getCcAddress();
						address = (address == null) ? cc_users : (address + "," + cc_users);
						notificationActionDetail.setCCAddress(address);
						break;
					}
					default:
						break;
				}
			}
		}
		else if ("group_members".equalsIgnoreCase(placeHolder))
		{
			// Group member ids are the keys of the table returned for the group; each key is cast
			// to Long.
			Long groupId = woBean.getGroupID();
			if (groupId != null)
			{
				Hashtable groupUsers = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
				if (groupUsers != null && groupUsers.size() > 0)
				{
					Iterator techIds = groupUsers.keySet().iterator();
					while (techIds.hasNext())
					{
						Long userId = (Long) techIds.next();
						userIds.add(userId);
					}
				}
			}
		}
		else if ("shared_requesters".equalsIgnoreCase(placeHolder))
		{
			List sharedRequesters = WorkOrderUtil.getInstance().getSharedUsers(entityID,"requesters");
			userIds.addAll(sharedRequesters);
		}
		else if ("shared_technicians".equalsIgnoreCase(placeHolder))
		{
			List sharedTechnicians = WorkOrderUtil.getInstance().getSharedUsers(entityID,"technicians");
			userIds.addAll(sharedTechnicians);
		}
		else if ("task_owners".equalsIgnoreCase(placeHolder))
		{
			List taskOwners = WorkOrderUtil.getInstance().getRequestTaskOwners(entityID);
			userIds.addAll(taskOwners);
		}
		else if ("linked_to_request_owner".equalsIgnoreCase(placeHolder))
		{
			JSONObject linkedRequest = woBean.optJSONObject("linked_to_request");
			// optJSONObject yields null for an absent link, and JSONObject.NULL.equals(null) is
			// true, so the branch runs only for a real linked request object.
			if (!JSONObject.NULL.equals(linkedRequest))
			{
				Long linkedWOId = linkedRequest.optJSONObject("request").optLong("id");
				Long linkedReqOwnerId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "OWNERID", linkedWOId,
						"WORKORDERID");
				if (linkedReqOwnerId != null)
				{
					userIds.add(linkedReqOwnerId);
				}
			}
		}
		else if ("linked_requests_owners".equalsIgnoreCase(placeHolder))
		{
			if (woBean.getHasLinkedRequests())
			{
				List linkedRequestOwners = WorkOrderUtil.getInstance().getLinkedRequestsOwners(entityID);
				userIds.addAll(linkedRequestOwners);
			}
		}
		else if ("dependent_requests_owners".equalsIgnoreCase(placeHolder))
		{
			// The dependency flag on the bean avoids the lookup for requests without dependencies.
			if (woBean.getHasDependency())
			{
				ArrayList dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(entityID);

				if (dependsOnRequests != null && dependsOnRequests.size() > 0)
				{
					// Combines a criterion over the depends-on request ids with a criterion on
					// OWNERID against null, and null owners are also skipped while reading the
					// rows.
					Criteria dependetRequestsOwnerCriteria = new Criteria(
							Column.getColumn("WorkOrderStates", "WORKORDERID"), dependsOnRequests.toArray(),
							8);
					dependetRequestsOwnerCriteria = dependetRequestsOwnerCriteria.and(new Criteria(
							Column.getColumn("WorkOrderStates", "OWNERID"), (Object) null, 1));
					DataObject dependentRequestsDO = DataAccessUtil.getInstance().get("WorkOrderStates",
							dependetRequestsOwnerCriteria);
					if (dependentRequestsDO.containsTable("WorkOrderStates"))
					{
						Iterator woIter = dependentRequestsDO.getRows("WorkOrderStates");
						while (woIter.hasNext())
						{
							Row wosRow = (Row) woIter.next();
							Long ownerId = (Long) wosRow.get("OWNERID");
							if (ownerId != null)
							{
								userIds.add(ownerId);
							}
						}
					}
				}
			}
		}
		// Checked after the chain rather than within it, and no chain name contains "approvers".
		// Levels are appended to approvals into one data object, loaded once and kept on the
		// request's transient object for reuse by later placeholders in the same request. The
		// status code follows the name: "pending" gives 1, "approved" 2, "denied" 3, later tests
		// overriding earlier ones, and no match leaves 0. A current level of 0 adds no approvers.
		if (placeHolder.contains("approvers"))
		{
			int statusId = 0;
			WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance()
					.getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			RequestMLAUtil instance = RequestMLAUtil.getInstance();
			if (transObj.getApprovalDO() == null)
			{
				DataObject approvalLevel = instance.getRequestApprovalLevelsDO(entityID.longValue(), null, true);
				DataObject approvalDO = instance.getRequestApprovalsDO(entityID, null);
				approvalDO.append(approvalLevel);
				transObj.setApprovalDO(approvalDO);
			}
			int levelId = instance.getCurrentLevelValue(entityID);
			if (placeHolder.contains("pending"))
			{
				statusId = 1;
			}
			if (placeHolder.contains("approved"))
			{
				statusId = 2;
			}
			if (placeHolder.contains("denied"))
			{
				statusId = 3;
			}
			if (levelId != 0)
			{
				userIds.addAll (getApproverIds(placeHolder, statusId,levelId,transObj.getApprovalDO()));
			}
		}
		return userIds;

	}
	

	@Override
	public String getLinkToReplace(String colName, EntityBeanObject entityBeanObject)
	{
		WorkOrder bean = (WorkOrder) entityBeanObject;
		try
		{
			String proto = HdServiceDeskUtil.getInstance().getScheme();
			String webAddr = null;
			if (ServiceDeskUtil.getInstance().isMSPLicense())
			{
				webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl(bean.getWorkOrderID());
			}
			else
			{
				webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
			}
			String url = proto + "://" + webAddr;
			if ("request_link".equals(colName))
			{
				return url + "/WorkOrder.do?woMode=viewWO&woID=" + bean.getId() + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}

		return super.getLinkToReplace(colName, entityBeanObject);
	}

	/**
	 * Catalogue of the "for" strings used by request workflow metadata. Each constant records its
	 * string, UDF scope, workflow type and module; the three-argument constructor sets the UDF
	 * scope to "all".
	 */
	public static enum ForEnum {

		INCIDENT_BR_CRITERIA("incident_request_business_rule.criteria", "incident", WorkFlowConfig.WorkFlowType.BUSINESS_RULES, "request"),
		INCIDENT_BR_FIELD_UPDATE("incident_request_business_rule.field_update", "incident", WorkFlowConfig.WorkFlowType.BUSINESS_RULES, "request"),
		SERVICE_BR_CRITERIA("service_request_business_rule.criteria", "service", WorkFlowConfig.WorkFlowType.BUSINESS_RULES, "request"),
		SERVICE_BR_FIELD_UPDATE("service_request_business_rule.field_update", "service", WorkFlowConfig.WorkFlowType.BUSINESS_RULES, "request"),
		REQUEST_LIFECYCLE("lifecycle", WorkFlowConfig.WorkFlowType.LIFE_CYCLE, "request"),
		REQUEST_CT_CRITERIA("request_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, "request"),
		REQUEST_TIMER_CRITERIA("request_timer.criteria", WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS, "request"),
		REQUEST_PRE_RULE_CRITERIA("request_pre_rule.criteria", WorkFlowConfig.WorkFlowType.PRE_RULES, "request"),
		REQUEST_PRE_RULE_FIELD_UPDATE("request_pre_rule.field_update", WorkFlowConfig.WorkFlowType.PRE_RULES, "request"),
		REQUEST_POST_RULE_CRITERIA("request_post_rule.criteria", WorkFlowConfig.WorkFlowType.POST_RULES, "request"),
		NOTE_BR_CRITERIA("note_business_rule.criteria", WorkFlowConfig.WorkFlowType.BUSINESS_RULES, "request_note"),
		NOTE_CT_CRITERIA("note_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, "request_note"),
		NOTIFICATION_BR_CRITERIA("notification_business_rule.criteria", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,
				"request_notification"),
		NOTIFICATION_CT_CRITERIA("notification_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,
				"request_notification"),
		APPROVAL_CT_CRITERIA("approval_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,
				"request_approval"),
		APPROVAL_LEVEL_CT_CRITERIA("approval_level_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,
				"request_approval_level");

		/**
		 * Built in the static block after every constant exists, keyed by forStr and made
		 * read-only.
		 */
		private static final Map<String, RequestWorkFlowRuleUtil.ForEnum> FOR_STR_MAP;
		public final String forStr;
		public final String udfType;
		public final WorkFlowConfig.WorkFlowType workFlowType;
		public final String module;

		public Boolean isCriteriaMetaInfo()
		{
			return this.isCriteriaMetaInfo;
		}

		public Boolean isFieldUpdateMetaInfo()
		{
			return this.isFieldUpdateMetaInfo;
		}

		public Boolean isLifeCycleMetaInfo()
		{
			return this.isLifeCycleMetaInfo;
		}

		/**
		 * True for constants scoped to "incident" or "all"; includeServiceUDF mirrors this for
		 * "service".
		 */
		public Boolean includeIncidentUDF()
		{
			return ((this.udfType.equals("incident")) || (this.udfType.equals("all")));
		}

		public Boolean includeServiceUDF()
		{
			return ((this.udfType.equals("service")) || (this.udfType.equals("all")));
		}

		/**
		 * True for each of the three scopes; every constant here uses one of them, so it is true
		 * for all constants.
		 */
		public Boolean includeAllUDF()
		{
			return (((this.udfType
					.equals("service")) || (this.udfType.equals("all"))) || (this.udfType.equals("incident")));
		}

		/**
		 * Derives flags from forStr: a "criteria" suffix sets the criteria flag, a "field_update"
		 * suffix the field-update flag, and exactly "lifecycle" the lifecycle flag. So
		 * "request_pre_rule.field_update" sets only the field-update flag, and "lifecycle" only
		 * the lifecycle flag.
		 */
		private void processOperation()
		{
			if (this.forStr.endsWith("criteria"))
			{
				this.isCriteriaMetaInfo = Boolean.TRUE;
			}
			else if (this.forStr.endsWith("field_update"))
			{
				this.isFieldUpdateMetaInfo = Boolean.TRUE;
			}
			if (this.forStr.equals("lifecycle"))
			{
				this.isLifeCycleMetaInfo = Boolean.TRUE;
			}
		}

		/**
		 * Although declared below processOperation, these initializers run before each constructor
		 * body, so the flags start FALSE and the TRUE values set by processOperation are kept.
		 */
		private Boolean isCriteriaMetaInfo = Boolean.FALSE;
		private Boolean isFieldUpdateMetaInfo = Boolean.FALSE;
		private Boolean isLifeCycleMetaInfo = Boolean.FALSE;

		private ForEnum(String forStr, WorkFlowConfig.WorkFlowType workFlowType, String module)
		{
			this.forStr = forStr;
			this.udfType = "all";
			this.workFlowType = workFlowType;
			this.module = module;
			processOperation();
		}

		private ForEnum(String forStr, String udfType, WorkFlowConfig.WorkFlowType workFlowType, String module)
		{
			this.forStr = forStr;
			this.udfType = udfType;
			this.workFlowType = workFlowType;
			this.module = module;
			processOperation();
		}

		/**
		 * Enum static initializers run after all constants are constructed, so values() is
		 * complete here.
		 */
		static
		{
			Map<String, RequestWorkFlowRuleUtil.ForEnum> tempMap = new HashMap<String, RequestWorkFlowRuleUtil.ForEnum>();
			for (ForEnum value : values())
			{
				tempMap.put(value.forStr, value);
			}
			FOR_STR_MAP = Collections.unmodifiableMap(tempMap);
		}

		/**
		 * Exact, case-sensitive lookup; unknown strings and null give null, since the underlying
		 * HashMap accepts a null key.
		 */
		public static ForEnum getValueForString(String forStr)
		{
			return FOR_STR_MAP.getOrDefault(forStr, null);
		}
	}
	/**
	 * Collects approver ids from the cached approval data object. The level criterion is chosen by
	 * the placeholder name containing "preceding", "succeeding" or "current", with later tests
	 * overriding earlier ones. Matching ApprovalLevel ids are gathered; none gives an empty list
	 * at once. ApprovalDetails rows for those levels are then read, restricted to the given status
	 * unless the name contains "all", and rows marked ISDELETED are left out.
	 */
	private List getApproverIds(String placeHolder, int status, int lId, DataObject approvalDO)
			throws DataAccessException
	{
		List approverIds = new ArrayList();
		Criteria crit = null;
		if (placeHolder.contains("preceding"))
		{
			crit = new Criteria(Column.getColumn("ApprovalLevel", "level"), lId, 7);
		}
		if (placeHolder.contains("succeeding"))
		{
			crit = new Criteria(Column.getColumn("ApprovalLevel", "level"), lId, 5);
		}
		if (placeHolder.contains("current"))
		{
			crit = new Criteria(Column.getColumn("ApprovalLevel", "level"), lId, 0);
		}

		ArrayList<Long> approvalLevelIds = new ArrayList<Long>();
		Iterator iterator = approvalDO.getRows("ApprovalLevel", crit);
		while (iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			approvalLevelIds.add(row.getLong("id"));
		}

		if (approvalLevelIds.size() == 0)
		{
			return approverIds;
		}
		Long[] approvalIds = approvalLevelIds.toArray(new Long[approvalLevelIds.size()]);
		Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalIds, 8);
		if (!placeHolder.contains("all"))
		{
			Criteria criteria1 = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), status,
					0);
			Criteria criteria2 = criteria.and(criteria1);
			iterator = approvalDO.getRows("ApprovalDetails", criteria2);
		}
		else
		{
			iterator = approvalDO.getRows("ApprovalDetails", criteria);
		}
		while (iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			if (!(row.getBoolean("ISDELETED")))
			{
				approverIds.add((Long) row.get("APPROVERID"));
			}
		}
		return approverIds;
	}
	/**
	 * Marks the request's transient object as being in workflow context while the base invocation
	 * runs; the finally block resets the flag even when the base throws. Without a transient
	 * object the base is called unchanged.
	 */
	@Override
	public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType,
			WorkFlowConfig.WorkFlowInvocationType flowType, EntityBeanObject newBean, EntityBeanObject oldBean,
			EntityOperation entityOperation, EntityInternalEvent entityInternalEvent, String convenienceOperationName,
			String convenienceOperationParams, HashMap transientObjectMap) throws Exception
	{

		WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance()
				.getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if (workOrderTransientObject != null)
		{
			workOrderTransientObject.setIsWorkflowContext(true);
		}
		try
		{
			super.invokeWorkFlow(workFlowType, flowType, newBean, oldBean, entityOperation, entityInternalEvent,
					convenienceOperationName, convenienceOperationParams, transientObjectMap);
		}
		finally
		{
			if (workOrderTransientObject != null)
			{
				workOrderTransientObject.setIsWorkflowContext(false);
			}
		}
	}
	
	/**
	 * Convenience overload for callers that are not preparing script input; it passes
	 * isScriptInputAction as false.
	 */
	public void handleBackwardCompatibility(ExternalActionExecutorData externalActionExecutorData,
			WorkFlowConfig.ActionType actionType, JSONObject returnJSON, JSONObject entityJSON) throws Exception
	{
		handleBackwardCompatibility(externalActionExecutorData, actionType, returnJSON, entityJSON,false);	
	}
	
	/**
	 * Converts JSON between the request's old and new UDF layouts for external actions. This runs
	 * only when the REQUEST_BACKWARD_COMPATIBILITY IS_REQUIRED global setting is on and
	 * isBackwardCompatibilityRequired agrees. A return value that is not script input has its
	 * update operations converted to the new format. Otherwise the input side is converted: to the
	 * new format when Convert_To_New_Format was set, else to the old format for a custom
	 * function's old JSON, the diff and the data.
	 */
	public void handleBackwardCompatibility(ExternalActionExecutorData externalActionExecutorData,
			WorkFlowConfig.ActionType actionType, JSONObject returnJSON, JSONObject entityJSON,boolean isScriptInputAction) throws Exception
	{
		if (!HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("REQUEST_BACKWARD_COMPATIBILITY", "IS_REQUIRED")
				|| !isBackwardCompatibilityRequired(externalActionExecutorData, actionType, isScriptInputAction, returnJSON))
		{
			return;
		}
		if (returnJSON != null && !isScriptInputAction)
		{
			// A result wrapped as {"output": {...}} is unwrapped to the inner object; any other
			// shape is used as it is.
			returnJSON = (returnJSON.has("output") && returnJSON.opt("output") instanceof JSONObject)
					? returnJSON.getJSONObject("output")
					: returnJSON;
			if (!returnJSON.isNull("operation"))
			{
				JSONArray operations = returnJSON.getJSONArray("operation");
				for (int i = 0; i < operations.length(); i++)
				{
					// The first non-object entry ends the scan; entries after it are not examined.
					if (!(operations.get(i) instanceof JSONObject))
					{
						break;
					}
					final Boolean isUpdateAction = (operations.getJSONObject(i).has("OPERATIONNAME"))
							&& "UPDATE".equalsIgnoreCase(operations.getJSONObject(i).getString("OPERATIONNAME"));
					// Only UPDATE operations carry request input to convert; each INPUT_DATA entry
					// holding a "request" key is converted in place to the new UDF format.
					if (isUpdateAction && !operations.getJSONObject(i).isNull("INPUT_DATA"))
					{
						JSONArray requests = operations.getJSONObject(i).getJSONArray("INPUT_DATA");
						for (int j = 0; !JSONObject.NULL.equals(requests) && j < requests.length(); j++)
						{
							if (!(requests.get(j) instanceof JSONObject))
							{
								break;
							}
							if (requests.getJSONObject(j).has("request"))
							{
								WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(requests.getJSONObject(j));
							}
						}
					}
				}
			}
		}
		else
		{
			// The flag set by isBackwardCompatibilityRequired selects the reverse path: the data,
			// and for the request module a diff with a non-empty old side, go to the new format.
			// The flag is then removed and parent_module set to "request", so a later check no
			// longer asks for reverse conversion.
			if (externalActionExecutorData != null
					&& externalActionExecutorData.getAdditionalProps().get("Convert_To_New_Format") != null)
			{
				WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(externalActionExecutorData.getDataJSON());
				if ("request".equals(externalActionExecutorData.module)
						&& externalActionExecutorData.getDiffJSON() != null
						&& externalActionExecutorData.getDiffJSON().has("new")
						&& (externalActionExecutorData.getDiffJSON().opt("old") instanceof JSONObject)
						&& !externalActionExecutorData.getDiffJSON().getJSONObject("old").isEmpty())
				{
					handleBackwardCompatibilityForDiff(externalActionExecutorData, true);
				}
				externalActionExecutorData.getAdditionalProps().remove("Convert_To_New_Format");
				externalActionExecutorData.getAdditionalProps().put("parent_module", "request");
				return;
			}
			else if (WorkFlowConfig.ActionType.CUSTOM_FUNCTION.equals(actionType)
					&& externalActionExecutorData != null
					&& externalActionExecutorData.getOldJSON() != null)
			{
				// Copies the old JSON's top-level keys into a fresh object and converts that copy,
				// then installs it, so the object originally held by the executor data is not
				// itself passed to the converter.
				final JSONObject tempOldJSON = new JSONObject();
				externalActionExecutorData.getOldJSON().keySet().forEach(key -> 
				{
					tempOldJSON.put(key, externalActionExecutorData.getOldJSON().opt(key));
				});
				WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(
						tempOldJSON);
				externalActionExecutorData.setOldJSON(tempOldJSON);
			}
			if (actionType != null && externalActionExecutorData != null)
			{
				final JSONObject diffJSON = externalActionExecutorData.getDiffJSON();
				// The diff is converted only for the request module and only when it has a
				// non-empty "old" object alongside "new".
				if ("request".equals(externalActionExecutorData.module) && diffJSON != null && !(diffJSON.isEmpty())
						&& diffJSON.has("old") && diffJSON.has("new") && (diffJSON.get("old") instanceof JSONObject)
						&& !diffJSON.getJSONObject("old").isEmpty())
				{
					handleBackwardCompatibilityForDiff(externalActionExecutorData, false);
				}
			}
			// With no executor data, the entity JSON is converted instead.
			WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(
					(externalActionExecutorData != null) ? externalActionExecutorData.getDataJSON() : entityJSON);
			if (isScriptInputAction)
			{
				// Bean_Format V3 records that script input has been converted; once it is set,
				// isBackwardCompatibilityRequired returns false for script input, so the input is
				// not converted twice.
				externalActionExecutorData.getAdditionalProps().put("Bean_Format", "V3");
			}
		}
	}

	/**
	 * Decides whether conversion is needed. For SCRIPT it reads the script file, treating null as
	 * empty, and looks for the $COMPLETE_V3_0_JSON_FILE marker. Script input whose file has the
	 * marker and whose parent_module is not "request" needs reverse conversion, which also sets
	 * Convert_To_New_Format. Otherwise, for script input or a non-null return JSON, conversion
	 * applies when the file lacks the marker and parent_module is "request". Script input already
	 * marked with Bean_Format never converts. For CUSTOM_FUNCTION it is needed without executor
	 * data or when the function is not the latest version; other types never.
	 */
	public boolean isBackwardCompatibilityRequired(ExternalActionExecutorData externalActionExecutorData,
			WorkFlowConfig.ActionType actionType, boolean isScriptInputAction, JSONObject returnJSON) throws Exception
	{
		if (WorkFlowConfig.ActionType.SCRIPT.equals(actionType))
		{
			String fileContent = CommonUtil.getInstance().getExecutorFileContent(externalActionExecutorData.scriptName);
			fileContent = fileContent == null ? "" : fileContent;
			final boolean isReverseConversionNeeded = isScriptInputAction
					&& fileContent.contains("$COMPLETE_V3_0_JSON_FILE")
					&& !"request".equals(externalActionExecutorData.getAdditionalProps().get("parent_module"));
			if (isReverseConversionNeeded)
			{
				externalActionExecutorData.getAdditionalProps().put("Convert_To_New_Format", true);
			}
			// Trace: on the first script-input pass from modifyScriptInputJSON parent_module is
			// unset, so a file without the marker gives false and one with it gives true through
			// reverse conversion; once parent_module is "request", a return JSON from a
			// marker-free script gives true.
			return (isScriptInputAction || returnJSON != null)
					&& ((!fileContent.contains("$COMPLETE_V3_0_JSON_FILE")
							&& "request".equals(externalActionExecutorData.getAdditionalProps().get("parent_module")))
							|| isReverseConversionNeeded)
					&& (!isScriptInputAction
							|| null == externalActionExecutorData.getAdditionalProps().get("Bean_Format"));
		}
		else if (WorkFlowConfig.ActionType.CUSTOM_FUNCTION.equals(actionType))
		{
			return externalActionExecutorData == null
					|| !(CustomFunctionUtil.IsCFLatestVersion(externalActionExecutorData.customFunctionID));
		}
		return false;
	}

	/**
	 * Converts the diff's new and old sides. The data object is found by descending into
	 * "approval_level" and then "request" when those keys hold objects, so {"approval_level":
	 * {"request": {...}}} yields the innermost object. For the old format, the data's template is
	 * put on both sides during conversion and removed afterwards. The data must therefore carry a
	 * "template" object, and both sides must hold "udf_fields" after conversion.
	 */
	public void handleBackwardCompatibilityForDiff(ExternalActionExecutorData externalActionExecutorData,
			boolean convertToNewFormat) throws Exception
	{
		JSONObject dataJSON = externalActionExecutorData.getDataJSON();
		dataJSON = (dataJSON.has("approval_level") && dataJSON.opt("approval_level") instanceof JSONObject)
				? dataJSON.optJSONObject("approval_level")
				: dataJSON;
		dataJSON = (dataJSON.has("request") && dataJSON.opt("request") instanceof JSONObject)
				? dataJSON.optJSONObject("request")
				: dataJSON;
		if (convertToNewFormat)
		{
			WorkOrderAPIUtil.getInstance()
					.transformToNewUDFFormat(externalActionExecutorData.getDiffJSON().getJSONObject("new"));
			WorkOrderAPIUtil.getInstance()
					.transformToNewUDFFormat(externalActionExecutorData.getDiffJSON().getJSONObject("old"));
		}
		else
		{
			WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(
					externalActionExecutorData.getDiffJSON().getJSONObject("new").put("template", dataJSON.getJSONObject("template")));
			WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(
					externalActionExecutorData.getDiffJSON().getJSONObject("old").put("template", dataJSON.getJSONObject("template")));
			final JSONObject tempDiffJSON = externalActionExecutorData.getDiffJSON();
			// udf_fields is removed only when empty on both sides, and resources only when present
			// and empty on both, so a one-sided change keeps the key on both sides.
			if (tempDiffJSON.getJSONObject("new").getJSONObject("udf_fields").isEmpty()
					&& tempDiffJSON.getJSONObject("old").getJSONObject("udf_fields").isEmpty())
			{
				tempDiffJSON.getJSONObject("new").remove("udf_fields");
				tempDiffJSON.getJSONObject("old").remove("udf_fields");
			}
			if (tempDiffJSON.getJSONObject("new").has("resources") && tempDiffJSON.getJSONObject("old").has("resources")
					&& tempDiffJSON.getJSONObject("new").getJSONObject("resources").isEmpty()
					&& tempDiffJSON.getJSONObject("old").getJSONObject("resources").isEmpty())
			{
				tempDiffJSON.getJSONObject("new").remove("resources");
				tempDiffJSON.getJSONObject("old").remove("resources");
			}
			tempDiffJSON.getJSONObject("new").remove("template");
			tempDiffJSON.getJSONObject("old").remove("template");
		}
	}

	/**
	 * Counts RequestTimerAction rows flagged FOR_ALL_TEMPLATES in a single COUNT query; on UPDATE
	 * a TIMERID criterion against the timer's own id is added. The count column is aliased back to
	 * TIMERID in the RequestTimerAction table, which is how the result row is read; if the result
	 * holds no such table the count is 0.
	 */
	@Override
	public int getTimerActionCount(TimerBean timerBean , APIRequest apiRequest) 
			throws Exception
	{
        Criteria allTempCriteria = new Criteria(Column.getColumn("RequestTimerAction", "FOR_ALL_TEMPLATES"), Boolean.valueOf(true), 0);
        if(apiRequest.operation == EntityOperation.UPDATE)
        {
        		allTempCriteria = allTempCriteria.and(new Criteria(Column.getColumn("RequestTimerAction", "TIMERID"), timerBean.getId(), 1));
		}
        int timerCount = 0;
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTimerAction"));
		Column col = Column.getColumn("RequestTimerAction", "TIMERID").count();
		col.setColumnName("TIMERID");
		col.setTableAlias("RequestTimerAction");
		query.addSelectColumn(col);
		query.setCriteria(allTempCriteria);
		DataObject obj = DataAccessUtil.getInstance().get(query);
		if(obj.containsTable("RequestTimerAction"))
		{
			timerCount = (int) obj.getRow("RequestTimerAction").getInt("TIMERID");
		}
		return  timerCount;
	}
}
