/*
 * Rule engine of one module: getInstance hands out one cached instance per module that
 * WorkFlowConfig knows, a RequestWorkFlowRuleUtil for "request". invokeWorkFlow checks the
 * module's config for the type and phase, wraps the new and old records in an EntityDOHolder and a
 * WorkFlowExecutionIO, and runs a WorkFlowExecutor. executeRules lists the rules through getRules
 * and filters them by event, template and criteria. It passes each match to applyActions, which
 * changes the record in memory, writes it back with an internal update after the write, or sends
 * notifications. Static helpers keep per-request state as transient values on the APIRequest under
 * fixed keys, created on first access.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflow rules of one module (business rules, custom triggers, timers, pre/post rules): reads
 * the module's enabled rules through the v3 API (entity "<module>_<rule type>", e.g.
 * "request_business_rule"), evaluates each rule's criteria against the record and applies the
 * actions of matching rules (field updates on the record, notifications). Modules refine the
 * hooks in subclasses (RequestWorkFlowRuleUtil for "request").
 */
public class WorkFlowRuleUtil
{
	private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());
	public static final String WF_RULE_TRANSIENT_KEY = "WF_RULE_TRANSIENT_OBJECT";
	public static final String WF_META_DETAILS_KEY = "WF_META_DETAILS";
	public static final String DOLLAR_VARIABLES_KEY = "WF_DOLLAR_VARIABLES";
	/**
	 * One instance per module, created on the first getInstance call and then reused; its module
	 * field is set only inside computeIfAbsent.
	 */
	private static final Map<String, WorkFlowRuleUtil> INSTANCES = new ConcurrentHashMap<String, WorkFlowRuleUtil>();

	protected String module;

	protected WorkFlowRuleUtil()
	{
	}

	/** The rule util of a module that runs workflows (see WorkFlowConfig), else empty. */
	public static Optional<WorkFlowRuleUtil> getInstance(String module)
	{
		// A module without a registered config gets no util, so callers must handle the empty
		// Optional.
		if (module == null || WorkFlowConfig.getConfig(module) == null)
		{
			return Optional.empty();
		}
		return Optional.of(INSTANCES.computeIfAbsent(module, m -> {
			WorkFlowRuleUtil util = "request".equals(m) ? new RequestWorkFlowRuleUtil() : new WorkFlowRuleUtil();
			util.module = m;
			return util;
		}));
	}

	public String getModule()
	{
		return module;
	}

	public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest apiRequest)
	{
		if (apiRequest == null)
		{
			return null;
		}
		// Created and stored on first access, so repeated calls on one request return the same
		// object; the cast fails if another type sits under this key.
		WFRuleTransientObject obj = (WFRuleTransientObject) apiRequest.getTransientValue(WF_RULE_TRANSIENT_KEY);
		if (obj == null)
		{
			obj = new WFRuleTransientObject();
			apiRequest.setTransientValue(WF_RULE_TRANSIENT_KEY, obj);
		}
		return obj;
	}

	/** Meta details of the rule in the request: kept on the request, else read from its input (module_type, group). */
	public static WorkFlowMetaDetails getWorkFlowMetaDetailsObject(APIRequest apiRequest)
	{
		if (apiRequest == null)
		{
			return null;
		}
		WorkFlowMetaDetails details = (WorkFlowMetaDetails) apiRequest.getTransientValue(WF_META_DETAILS_KEY);
		// Only an input holding module_type or group yields details; otherwise null is returned
		// and nothing is cached, so a later call reads the input again.
		if (details == null && apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null)
		{
			JSONObject input = apiRequest.inputData.getInputJSON();
			if (input.has("module_type") || input.has("group"))
			{
				details = WorkFlowMetaDetails.fromJSON(input);
				apiRequest.setTransientValue(WF_META_DETAILS_KEY, details);
			}
		}
		return details;
	}

	/** "$(site.name)" or "(site.name)" gives "site.name". */
	public static String removeParenthesis(String str)
	{
		if (str == null)
		{
			return null;
		}
		// Trims, strips one leading $, then one pair of enclosing parentheses, and trims again;
		// e.g. " $( a.b ) " becomes "a.b", while "(x" stays "(x".
		String s = str.trim();
		if (s.startsWith("$"))
		{
			s = s.substring(1);
		}
		if (s.startsWith("(") && s.endsWith(")"))
		{
			s = s.substring(1, s.length() - 1);
		}
		return s.trim();
	}

	public EntityInternalEvent getEntityInternalEventForString(String entityInternalEventStr)
	{
		try
		{
			// Only the common events are known here; valueOf is case-sensitive, so "note_added",
			// an unknown name or null all give null.
			return EntityInternalEvent.CommonEvents.valueOf(entityInternalEventStr);
		}
		catch (IllegalArgumentException | NullPointerException e)
		{
			return null;
		}
	}

	protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath)
			throws Exception
	{
		// Subclasses may override this; the base rule rejects internal and dummy-column fields
		// whatever the holder, request or path.
		return !field.isInternal() && !field.isDummyColumn();
	}

	/**
	 * Adds a field as a notification placeholder ($(xpath) with its display name) to the list kept
	 * on the request (see getDollarVariables) when includeFieldAsDollarVariable accepts it.
	 */
	protected void setDollarVarJSONForField(Field field, Field udfFieldHolder, APIRequest request, String xPath,
			String displayName, EntityOrRelationshipResponse response) throws Exception
	{
		if (!includeFieldAsDollarVariable(field, udfFieldHolder, request, xPath))
		{
			return;
		}
		JSONArray vars = getDollarVariables(request);
		// Entries are appended without a duplicate check, so an xPath added twice appears twice.
		vars.put(new JSONObject().put("name", xPath).put("display_name", displayName).put("placeholder", "$(" + xPath + ")"));
	}

	public JSONArray getDollarVariables(APIRequest request)
	{
		JSONArray vars = (JSONArray) request.getTransientValue(DOLLAR_VARIABLES_KEY);
		if (vars == null)
		{
			vars = new JSONArray();
			request.setTransientValue(DOLLAR_VARIABLES_KEY, vars);
		}
		return vars;
	}

	/** A reference id is shown as the referred record's partial data ({id, name}); other values as given. */
	public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception
	{
		if (field != null && field.getRefEntity() != null && fieldValue != null)
		{
			Object id = (fieldValue instanceof JSONObject) ? ((JSONObject) fieldValue).opt("id") : fieldValue;
			// Only a number or an all-digit string is looked up; e.g. 12 or {"id":"12"} fetch
			// partial data for id 12, while "abc" or a lookup returning null leaves the value as
			// given.
			if (id instanceof Number || (id instanceof String && ((String) id).matches("\\d+")))
			{
				JSONObject partial = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.valueOf(id.toString()));
				if (partial != null)
				{
					return partial;
				}
			}
		}
		return fieldValue;
	}

	protected Class getDefaultNotificationActionDispatcherClass()
	{
		return WorkFlowNotificationActionDispatcher.class;
	}

	/** The diff handed to an external action carries the stored record as "old" when it has none. */
	protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO,
			EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON)
			throws Exception
	{
		// The stored record is added only when the diff has no "old" entry; the diff is set on the
		// action either way.
		if (diffJSON != null && !diffJSON.has("old") && bindings != null && bindings.getOldEntityObject() != null)
		{
			diffJSON.put("old", bindings.getOldEntityObject());
		}
		if (externalAction != null)
		{
			externalAction.setDiffJSON(diffJSON);
		}
	}

	/** Replaces the given reference fields' values ({id} or id) by the referred records' partial data. */
	protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject,
			List<String> userGivenFields) throws Exception
	{
		for (String xpath : userGivenFields)
		{
			Field field = APIFrameworkUtil.getFieldForXPath(entity, xpath);
			// Unknown fields, non-reference fields and dotted nested paths are skipped, so only
			// top-level reference fields are replaced.
			if (field == null || field.getRefEntity() == null || xpath.contains("."))
			{
				continue;
			}
			Object value = entityBeanObject.opt(xpath);
			Object id = (value instanceof JSONObject) ? ((JSONObject) value).opt("id") : value;
			// An absent or JSON-null id leaves the value; an id that is not numeric makes
			// Long.valueOf throw NumberFormatException, which ends the loop.
			if (id != null && !JSONObject.NULL.equals(id))
			{
				JSONObject partial = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.valueOf(id.toString()));
				if (partial != null)
				{
					entityBeanObject.put(xpath, partial);
				}
			}
		}
	}

	/** Drops the values workflows keep only for themselves (current user, scheduled timer) and nulls. */
	protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception
	{
		eob.remove("current_user");
		eob.remove("current_scheduled_timer");
		// Loops over a copy of the keys so that removing entries does not disturb the loop.
		for (String key : new ArrayList<String>(eob.keySet()))
		{
			if (JSONObject.NULL.equals(eob.opt(key)))
			{
				eob.remove(key);
			}
		}
	}

	protected Field getField(String fieldString, Entity module, Entity ruleModule) throws Exception
	{
		// Looks in the record's module first, then in the rule module; when neither knows the path
		// it throws SDPAPIException 4001 carrying the path.
		Field field = module == null ? null : APIFrameworkUtil.getFieldForXPath(module, fieldString);
		if (field == null && ruleModule != null)
		{
			field = APIFrameworkUtil.getFieldForXPath(ruleModule, fieldString);
		}
		if (field == null)
		{
			throw new SDPAPIException(4001, fieldString);
		}
		return field;
	}

	/** Reference values given as objects ({id, name}) are stored as their ids in a rule's criteria. */
	public void transformCriteria(JSONObject criteria, String fieldString, Entity module, Entity ruleModule)
			throws Exception
	{
		// Placeholder wrappers are stripped first, so "$(site)" resolves as "site"; an unknown
		// field throws from getField.
		Field field = getField(removeParenthesis(fieldString), module, ruleModule);
		if (field.getRefEntity() == null)
		{
			return;
		}
		// Both "value" and "values" are rewritten; e.g. values [{"id":5,"name":"a"},7] become
		// [5,7]. Other value types stay as given.
		for (String key : new String[] { "value", "values" })
		{
			Object value = criteria.opt(key);
			if (value instanceof JSONObject && ((JSONObject) value).has("id"))
			{
				criteria.put(key, ((JSONObject) value).get("id"));
			}
			else if (value instanceof JSONArray)
			{
				JSONArray arr = (JSONArray) value;
				JSONArray ids = new JSONArray();
				for (int i = 0; i < arr.length(); i++)
				{
					Object v = arr.get(i);
					ids.put(v instanceof JSONObject && ((JSONObject) v).has("id") ? ((JSONObject) v).get("id") : v);
				}
				criteria.put(key, ids);
			}
		}
	}

	/** Users a placeholder names: the record's value of that name, a user ({id}) or a list of users. */
	public List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean,
			WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail,
			WorkFlowNotificationActionDispatcher.NotificationAddressType addressType,
			WorkFlowExecutionIO workFlowExecutionIO) throws Exception
	{
		List<Long> ids = new ArrayList<Long>();
		// Turns the placeholder id into a name and reads that key from the record; a single value
		// is wrapped in a one-element array so one loop handles both forms.
		String placeHolder = HdServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderID, "NAME");
		Object value = placeHolder == null ? null : bean.opt(placeHolder);
		JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value == null ? JSONObject.NULL : value);
		for (int i = 0; i < values.length(); i++)
		{
			JSONObject user = values.optJSONObject(i);
			// Only JSON objects with an id count, so a placeholder holding a bare number yields no
			// address.
			if (user != null && user.has("id"))
			{
				ids.add(user.getLong("id"));
			}
		}
		return ids;
	}

	/** "<x>_link" gives the web address of the record: scheme://host/<module>s/<id>. */
	public String getLinkToReplace(String colName, EntityBeanObject entityBeanObject)
	{
		try
		{
			if (colName != null && colName.endsWith("_link"))
			{
				return HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/"
						+ module + "s/" + entityBeanObject.getId();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Could not build link " + colName, e);
		}
		return null;
	}

	/** Number of the module's timer rules. */
	public int getTimerActionCount(TimerBean timerBean, APIRequest apiRequest) throws Exception
	{
		// Counts every timer rule, enabled or not, since enabledOnly is false; the timer bean and
		// request are not read.
		return getRules(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS, false).size();
	}

	public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType,
			EntityBeanObject newBean, EntityBeanObject oldBean, EntityOperation entityOperation,
			EntityInternalEvent entityInternalEvent) throws Exception
	{
		// Same as the full form with no convenience operation, no parameters and no transient map.
		invokeWorkFlow(workFlowType, flowType, newBean, oldBean, entityOperation, entityInternalEvent, null, null, null);
	}

	/** Runs the module's rules of one workflow type on a record, if the module runs that type in that phase. */
	public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType,
			EntityBeanObject newBean, EntityBeanObject oldBean, EntityOperation entityOperation,
			EntityInternalEvent entityInternalEvent, String convenienceOperationName, String convenienceOperationParams,
			HashMap transientObjectMap) throws Exception
	{
		WorkFlowConfig config = WorkFlowConfig.getConfig(module);
		// A module without a config, or one that does not run this type in this phase, returns
		// silently; a null phase passes whenever the type is configured.
		if (config == null || !config.isSupported(workFlowType, flowType))
		{
			return;
		}
		// The entity comes from this instance's module, so the bindings always describe records of
		// that module.
		EntityDOHolder bindings = new EntityDOHolder(Entity.getByName(module), newBean, oldBean);
		WorkFlowExecutionIO io = new WorkFlowExecutionIO(module, workFlowType, flowType, entityOperation,
				entityInternalEvent, convenienceOperationName, convenienceOperationParams, bindings, transientObjectMap);
		new WorkFlowExecutor(io).execute();
	}

	/** Hook: a trashed record runs no rules. */
	public boolean isTrashedInstance(EntityDOHolder bindings) throws Exception
	{
		// Looks only at the new record; a run holding only an old record is never treated as
		// trashed here.
		return bindings.getNewEntityObject() != null && bindings.getNewEntityObject().optBoolean("is_trashed", false);
	}

	/** Enabled rules of a type, in their order. */
	public List<JSONObject> getRules(WorkFlowConfig.WorkFlowType type, boolean enabledOnly) throws Exception
	{
		List<JSONObject> rules = new ArrayList<JSONObject>();
		String ruleEntity = type.getRuleEntityName(module);
		// A module without the rule entity for this type gets an empty list instead of a failing
		// list call.
		if (Entity.getByName(ruleEntity) == null)
		{
			LOGGER.log(Level.FINE, "No rule entity {0}; no rules", ruleEntity);
			return rules;
		}
		// Reads at most 1000 rules in one page, ascending by order, as the system user.
		JSONObject listInfo = new JSONObject().put("row_count", 1000).put("sort_field", "order").put("sort_order", "asc");
		// Rule lists are scoped by group; this criteria takes rules with or without one.
		listInfo.put("search_criteria", new JSONArray()
				.put(new JSONObject().put("field", "group").put("condition", "is").put("value", JSONObject.NULL))
				.put(new JSONObject().put("field", "group").put("condition", "is not").put("value", JSONObject.NULL)
						.put("logical_operator", "or")));
		JSONArray arr = SDPAPIUtil.getJSONArrayForEntity(ruleEntity, listInfo, ServiceDeskUtil.getInstance().getSystemUser(), true, true);
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject rule = arr.optJSONObject(i);
			// is_enabled defaults to true, so a rule without the flag counts as enabled.
			if (rule != null && (!enabledOnly || rule.optBoolean("is_enabled", true)))
			{
				rules.add(rule);
			}
		}
		return rules;
	}

	/** A rule without events runs on every event; else one of its events must name the operation or internal event. */
	protected boolean isRuleForEvent(JSONObject rule, WorkFlowExecutionIO io)
	{
		JSONArray events = rule.optJSONArray("events");
		if (events == null || events.length() == 0)
		{
			return true;
		}
		// An internal event takes precedence over the operation; ADD maps to "create", UPDATE to
		// "edit", anything else to its string form, e.g. a null operation becomes "null".
		String op = io.entityInternalEvent != null ? io.entityInternalEvent.name()
				: io.entityOperation == EntityOperation.ADD ? "create"
						: io.entityOperation == EntityOperation.UPDATE ? "edit" : String.valueOf(io.entityOperation);
		for (int i = 0; i < events.length(); i++)
		{
			Object ev = events.opt(i);
			String name = ev instanceof JSONObject ? ((JSONObject) ev).optString("name") : String.valueOf(ev);
			// Names match ignoring case, and "update" also matches edit and "add" matches create;
			// e.g. event {"name":"Update"} matches an UPDATE operation.
			if (name.equalsIgnoreCase(op) || ("update".equalsIgnoreCase(name) && "edit".equals(op))
					|| ("add".equalsIgnoreCase(name) && "create".equals(op)))
			{
				return true;
			}
		}
		return false;
	}

	/** A rule associated with templates (a timer's associated_templates) acts only on records of one of them. */
	protected boolean isRuleForTemplate(JSONObject rule, EntityBeanObject bean)
	{
		JSONObject associated = rule.optJSONObject("associated_templates");
		JSONArray templates = associated == null ? null : associated.optJSONArray("templates");
		if (templates == null || templates.length() == 0)
		{
			return true;
		}
		// The record's template may be an object with an id or a bare id; ids are compared as
		// strings, so 5 and "5" match. A record without a template fails every rule restricted to
		// templates.
		Object template = bean.opt("template");
		Object id = template instanceof JSONObject ? ((JSONObject) template).opt("id") : template;
		for (int i = 0; id != null && i < templates.length(); i++)
		{
			Object t = templates.opt(i);
			if (String.valueOf(id).equals(String.valueOf(t instanceof JSONObject ? ((JSONObject) t).opt("id") : t)))
			{
				return true;
			}
		}
		return false;
	}

	/** Evaluates the rules of the run's type and applies the actions of the matching ones. */
	public void executeRules(WorkFlowExecutionIO io) throws Exception
	{
		EntityDOHolder bindings = io.getBindings();
		// The new record is preferred; the old one is used when only it exists.
		EntityBeanObject bean = bindings.getNewEntityObject() != null ? bindings.getNewEntityObject() : bindings.getOldEntityObject();
		if (bean == null || isTrashedInstance(bindings))
		{
			return;
		}
		for (JSONObject rule : getRules(io.workFlowType, true))
		{
			if (!isRuleForEvent(rule, io) || !isRuleForTemplate(rule, bean))
			{
				continue;
			}
			Object criteria = rule.opt("criteria");
			// Absent, JSON-null or empty-array criteria match every record; otherwise the parsed
			// criteria are evaluated against the chosen record.
			boolean matches = criteria == null || JSONObject.NULL.equals(criteria)
					|| (criteria instanceof JSONArray && ((JSONArray) criteria).length() == 0)
					|| RuleParser.getRule(criteria, null).evaluate(bean);
			if (!matches)
			{
				continue;
			}
			LOGGER.log(Level.FINE, "Applying {0} rule {1}", new Object[] { io.workFlowType, rule.opt("id") });
			// The rule is recorded as applied before its actions run, so it stays listed even if
			// an action throws.
			io.getOrCreateWorkFlowOperationInfo().addAppliedRule(io.workFlowType, rule.optLong("id"));
			applyActions(rule, bean, io);
			// Stops after this rule when execute_on_first_match is set or is_cascade is false;
			// is_cascade defaults to true, so without either flag later rules still run.
			if (rule.optBoolean("execute_on_first_match", false) || !rule.optBoolean("is_cascade", true))
			{
				break;
			}
		}
	}

	/** The rule's actions: given inline ("actions"), else listed from the rule entity's "actions" child. */
	protected JSONArray getActions(JSONObject rule, WorkFlowConfig.WorkFlowType type) throws Exception
	{
		JSONArray actions = rule.optJSONArray("actions");
		Entity ruleEntity = Entity.getByName(type.getRuleEntityName(module));
		Entity actionEntity = ruleEntity == null ? null : ruleEntity.getChildByPath("actions");
		// Inline actions win; the child listing runs only when the rule has no inline actions, the
		// rule entity has an actions child and the rule has an id. Otherwise the inline value,
		// possibly null, is returned.
		if (actions != null || actionEntity == null || !rule.has("id"))
		{
			return actions;
		}
		APIRequest list = SDPAPIUtil.invokeListAPICall(actionEntity.getName(), new JSONObject().put("row_count", 1000),
				"/" + ruleEntity.getPath() + "/" + rule.get("id") + "/actions", ServiceDeskUtil.getInstance().getSystemUser(), true, true);
		actions = new JSONArray();
		// A failed listing, or data of another shape, gives an empty array rather than null.
		if (SDPAPIUtil.isAPICallSuccessfull(list) && list.er.getData() instanceof JSONObject[])
		{
			for (JSONObject action : (JSONObject[]) list.er.getData())
			{
				actions.put(action);
			}
		}
		return actions;
	}

	/** Transient value of the internal update that writes a field update made after the write. */
	public static final String FIELD_UPDATE_OF_WORKFLOW = "FIELD_UPDATE_OF_WORKFLOW";

	protected void applyActions(JSONObject rule, EntityBeanObject bean, WorkFlowExecutionIO io) throws Exception
	{
		JSONArray actions = getActions(rule, io.workFlowType);
		// Actions run in array order on the same record object, so a later notification sees an
		// earlier field update.
		for (int i = 0; actions != null && i < actions.length(); i++)
		{
			JSONObject action = actions.getJSONObject(i);
			Object typeValue = action.opt("type");
			// The type may be a string or an object with a name; e.g. {"name":"field_update"} and
			// "FIELD_UPDATE" both give FIELD_UPDATE.
			WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(
					typeValue instanceof JSONObject ? ((JSONObject) typeValue).optString("name") : action.optString("type"));
			if (type == WorkFlowConfig.ActionType.FIELD_UPDATE)
			{
				JSONObject values = action.optJSONObject("field_update");
				for (String key : values == null ? new ArrayList<String>() : new ArrayList<String>(values.keySet()))
				{
					// Each value is written into the in-memory record, and its old and new values
					// are recorded as a FieldDiff under the run's type.
					Object old = bean.opt(key);
					bean.put(key, values.get(key));
					io.getOrCreateWorkFlowOperationInfo().addDifferingValue(io.workFlowType, key, new FieldDiff(key, old, values.get(key)));
				}
				// A separate update is issued only after the write, with at least one value and a
				// record id; before the write the changes stay on the in-memory record.
				if (values != null && values.length() > 0 && io.flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB && bean.getId() != null)
				{
					// After the write the record is stored already: the updated fields are written by an
					// internal update, which runs no workflows again.
					HashMap<String, Object> transientValues = new HashMap<>();
					transientValues.put(FIELD_UPDATE_OF_WORKFLOW, Boolean.TRUE);
					String entityName = io.getBindings().getEntity().getName();
					// The values are copied through their string form, so the update body shares
					// no objects with the action JSON. A failed update is only logged, and the
					// in-memory record keeps the new values.
					APIRequest update = SDPAPIUtil.invokeUpdateAPI(entityName, bean.getId(), null, new JSONObject().put(entityName, new JSONObject(values.toString())),
							APIContext.getLoggedInUserId(), true, true, true, false, transientValues, false, false);
					if (update.er != null && update.er.getFirstFailure() != null)
					{
						LOGGER.log(Level.WARNING, "Field update of rule {0} was not written: {1}", new Object[] { rule.opt("id"), update.er.getFirstFailure() });
					}
				}
			}
			else if (type == WorkFlowConfig.ActionType.NOTIFICATION)
			{
				JSONObject n = action.optJSONObject("notification");
				if (n != null)
				{
					sendNotification(n, bean);
				}
			}
			else
			{
				// Other action types are logged and skipped, leaving the record unchanged.
				LOGGER.log(Level.INFO, "Action type {0} of rule {1} is not run by the rule engine", new Object[] { action.optString("type"), rule.opt("id") });
			}
		}
	}

	protected boolean sendNotification(JSONObject notification, EntityBeanObject bean) throws Exception
	{
		// Mode defaults to "E-Mail" when absent, and an unknown mode also falls back to E_MAIL.
		WorkFlowConfig.NotificationModeType mode = WorkFlowConfig.NotificationModeType.getValueForString(notification.optString("mode", "E-Mail"));
		WorkFlowNotificationActionDispatcher.NotificationActionDetail detail = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(
				mode == null ? WorkFlowConfig.NotificationModeType.E_MAIL : mode, notification.optString("subject"),
				notification.optString("content"));
		// A missing or JSON-null address is passed on as null.
		detail.setToAddress(notification.isNull("to_address") ? null : notification.optString("to_address"));
		detail.setCCAddress(notification.isNull("cc_address") ? null : notification.optString("cc_address"));
		// The class comes from an overridable hook; it must be a
		// WorkFlowNotificationActionDispatcher with a no-argument constructor, or the reflection
		// or the cast throws.
		WorkFlowNotificationActionDispatcher dispatcher = (WorkFlowNotificationActionDispatcher) getDefaultNotificationActionDispatcherClass()
				.getDeclaredConstructor().newInstance();
		return dispatcher.dispatch(detail, bean);
	}

	/**
	 * Runs a queued notification action job: ENTITY_NAME / ENTITY_ID name the record, NOTIFICATION
	 * holds {mode, subject, content, to_address, cc_address}. Failures are logged.
	 */
	public void executeNotificationActionJob(JSONObject jobInput)
	{
		try
		{
			// ENTITY_NAME defaults to this instance's module; a missing ENTITY_ID makes getLong
			// throw, which is caught and logged like any other failure, so the job never passes an
			// exception on.
			EntityBeanObject bean = SDPAPIUtil.getEntityBeanObject(jobInput.optString("ENTITY_NAME", module), jobInput.getLong("ENTITY_ID"));
			JSONObject notification = jobInput.optJSONObject("NOTIFICATION");
			if (bean == null || notification == null)
			{
				LOGGER.log(Level.WARNING, "Notification job without record or notification: {0}", jobInput);
				return;
			}
			sendNotification(notification, bean);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Notification action job failed", e);
		}
	}
}
