/*
 * Collects helpers for the change API. It maps stage names to handlers, listeners and validators,
 * and it finds and caches the change a request is about. It also builds ChangeHistory entries with
 * per-field diff rows, strips stage-owned fields from change JSON, cancels tasks, lists and
 * removes associations, and undoes stage effects after a workflow switch. The shared state is the
 * singleton INSTANCE and the request transient value under PARENT_CHANGE, which
 * getParentChangeJSON fills and later calls reuse. History calls have an order:
 * initializeHistoryDO first, then addHistoryDiffRow, which copies its HISTORYID; of these, only
 * addHistoryForAttachments writes the entry itself.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.handler.CMCloseHandler;
import com.calvodex.servicedesk.changes.handler.CMImplementationHandler;
import com.calvodex.servicedesk.changes.handler.CMPlanningHandler;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.listener.CMReleaseListener;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.changes.validator.CMCommonValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.ChangeWFProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the change API: the stage handlers, listeners and validators, the parent change of
 * a sub-entity request, change history (ChangeHistory: HISTORYID, CHANGEID, OPERATION,
 * OPERATEDBY, OPERATIONTIME, DESCRIPTION; ChangeHistoryDiff: HISTORYID, COLUMNNAME, PREV_VALUE,
 * CURRENT_VALUE), associations and the effects of workflow stage changes.
 */
public class ChangeODAPIUtil {

	/**
	 * Used only for warnings when a task cancel or an association delete call fails; those
	 * failures are logged rather than thrown.
	 */
	private static final Logger logger = Logger.getLogger(ChangeODAPIUtil.class.getName());
	/**
	 * Eager singleton behind a private constructor; the nested listeners reach the outer helpers
	 * through getInstance().
	 */
	private static final ChangeODAPIUtil INSTANCE = new ChangeODAPIUtil();
	/**
	 * Key of the request transient value that holds the change bean, so repeated lookups within
	 * one request reuse one read.
	 */
	private static final String PARENT_CHANGE = "PARENT_CHANGE_JSON";

	private ChangeODAPIUtil() {
	}

	public static ChangeODAPIUtil getInstance() {
		return INSTANCE;
	}

	/** Handlers of the stages that have their own: Planning, Implementation, Close. */
	public HashMap<String, CMBaseHandler> getStageHandlers() {
		// A new map is built on each call, but the values are singleton instances, so any state in
		// a handler is shared across calls.
		HashMap<String, CMBaseHandler> map = new HashMap<>();
		map.put("Planning", CMPlanningHandler.getInstance());
		map.put("Implementation", CMImplementationHandler.getInstance());
		map.put("Close", CMCloseHandler.getInstance());
		return map;
	}

	/** Listeners: "common" (trash: the change's tasks are cancelled), "Submission" (delete: workflow position dropped), "Release". */
	public HashMap<String, CMBaseListener> getStageListeners() {
		HashMap<String, CMBaseListener> map = new HashMap<>();
		// These two listeners hold no fields, so a new instance per call carries no state; the
		// Release entry is a shared singleton.
		map.put("common", new CommonListener());
		map.put("Submission", new SubmissionListener());
		map.put("Release", CMReleaseListener.getInstance());
		return map;
	}

	/** Validators by stage; stages without one use the common validator. */
	public HashMap<String, CMBaseValidator> getStageValidators() {
		HashMap<String, CMBaseValidator> map = new HashMap<>();
		map.put("common", CMCommonValidator.getInstance());
		return map;
	}

	/**
	 * Acts only when a delete arrives as the move_to_trash convenience operation with an entity
	 * id; a delete under any other operation name does not cancel tasks here.
	 */
	private static final class CommonListener implements CMBaseListener {
		@Override
		public void beforeDBEvent(EntityEvent event) {
		}

		@Override
		public void afterDBEvent(EntityEvent event) throws Exception {
			if (event.request.operation == EntityOperation.DELETE && "move_to_trash".equals(event.request.convenienceOperationName) && event.request.entityId != null) {
				getInstance().cancelTasksAssociatedToChange(event.request.entityId);
			}
		}

		@Override
		public void preConvertToDO(DataObject dobject, APIRequest request) {
		}
	}

	/**
	 * Unlike CommonListener, reacts to every delete that carries an id, trash or not, by resetting
	 * the change's workflow statement.
	 */
	private static final class SubmissionListener implements CMBaseListener {
		@Override
		public void beforeDBEvent(EntityEvent event) {
		}

		@Override
		public void afterDBEvent(EntityEvent event) throws Exception {
			if (event.request.operation == EntityOperation.DELETE && event.request.entityId != null) {
				ChangeWFConfigUtil.getInstance().resetChangeWorkflowStatement(event.request.entityId);
			}
		}

		@Override
		public void preConvertToDO(DataObject dobject, APIRequest request) {
		}
	}

	/** The change a request is about: the change itself, or the parent of a sub-entity. */
	public Long getChangeId(APIRequest apiRequest) {
		// For a request on the change entity itself the entity id is the change; otherwise the
		// navigation parent id is used, and with neither the result is null.
		if (apiRequest.entity != null && "change".equals(apiRequest.entity.getName())) {
			return apiRequest.entityId;
		}
		return apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId();
	}

	/**
	 * The change of the request as a bean. A given bean is stored in the request and returned;
	 * otherwise the stored one is used when useCache, else it is read.
	 */
	public EntityBeanObject getParentChangeJSON(APIRequest apiRequest, EntityBeanObject changeBean, boolean useCache) throws Exception {
		// A supplied bean replaces any cached one, even when useCache is false.
		if (changeBean != null) {
			if (apiRequest != null) {
				apiRequest.setTransientValue(PARENT_CHANGE, changeBean);
			}
			return changeBean;
		}
		// instanceof also rejects a missing value, so a first call falls through to the read
		// below.
		if (useCache && apiRequest.getTransientValue(PARENT_CHANGE) instanceof EntityBeanObject) {
			return (EntityBeanObject) apiRequest.getTransientValue(PARENT_CHANGE);
		}
		// The freshly read bean is cached even when useCache is false, so a later cached call sees
		// this copy.
		EntityBeanObject bean = SDPAPIUtil.getEntityBeanObject("change", getChangeId(apiRequest));
		apiRequest.setTransientValue(PARENT_CHANGE, bean);
		return bean;
	}

	/** The change with only the given fields (and its id). */
	public EntityBeanObject getFilteredChange(Long changeId, boolean skipAuth, List<String> fields) throws Exception {
		APIRequest req = SDPAPIUtil.invokeGetAPI("change", changeId, null, ServiceDeskUtil.getInstance().getUserId(), skipAuth, true, false, null);
		// Any unsuccessful GET becomes an IllegalArgumentException, so callers get no partial
		// bean.
		if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
			throw new IllegalArgumentException("No change " + changeId);
		}
		EntityBeanObject full = (EntityBeanObject) req.er.getData();
		EntityBeanObject filtered = EntityBeanObject.getNewBeanObject(com.calvodex.sdpod.v3api.entity.Entity.getByName("change"));
		// The id is always set; requested fields absent from the full bean are skipped rather than
		// stored as null, so the result has at most fields.size() + 1 keys.
		filtered.put("id", changeId);
		for (String f : fields) {
			if (full.has(f)) {
				filtered.put(f, full.get(f));
			}
		}
		return filtered;
	}

	public String getChangeConfigParamValue(String category, String parameter) throws Exception {
		// Arguments are passed on in swapped order: parameter first, then category.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	public JSONObject getDefaultStage() throws Exception {
		return (JSONObject) ChangeAdminODAPIUtil.getInstance().getDefaultStage(null);
	}

	public JSONObject getDefaultStatus() throws Exception {
		return (JSONObject) ChangeAdminODAPIUtil.getInstance().getDefaultStatus(null);
	}

	public boolean hasStageCrossed(Long changeId, String stageName) throws Exception {
		return AccessTheChange.getInstance().isStageCrossed(SDPAPIUtil.getEntityBeanObject("change", changeId), stageName);
	}

	/** A change in the Close stage whose status is one of the closing statuses. */
	public boolean isChangeClosed(Long changeId) throws Exception {
		EntityBeanObject change = SDPAPIUtil.getEntityBeanObject("change", changeId);
		JSONObject stage = change.optJSONObject("stage");
		JSONObject status = change.optJSONObject("status");
		// Both stage and status must be present and the stage's internal_name must be exactly
		// "Close"; otherwise the change counts as open without looking up statuses.
		if (stage == null || status == null || !"Close".equals(stage.optString("internal_name"))) {
			return false;
		}
		// A null list counts as no closing status; ids are compared with optLong, e.g. status id
		// 12 matches an entry {"id":12}.
		JSONArray closing = ChangeAdminODAPIUtil.getInstance().getCloseProminentStatusIDS();
		for (int i = 0; closing != null && i < closing.length(); i++) {
			if (closing.getJSONObject(i).optLong("id") == status.optLong("id")) {
				return true;
			}
		}
		return false;
	}

	/** Starts a history entry of the change (not yet written). */
	public DataObject initializeHistoryDO(Long changeId, Long userId, String operation, String description) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("ChangeHistory");
		// HISTORYID starts null so fillGeneratedValues can assign it; OPERATIONTIME is the current
		// time in milliseconds.
		row.set("HISTORYID", null);
		row.set("CHANGEID", changeId);
		row.set("OPERATION", operation);
		row.set("OPERATEDBY", userId);
		row.set("OPERATIONTIME", System.currentTimeMillis());
		row.set("DESCRIPTION", description);
		dobj.addRow(row);
		// Must run before any diff row is added, because addHistoryDiffRow copies HISTORYID from
		// this row.
		DataAccessUtil.getInstance().fillGeneratedValues(dobj);
		if (row.get("HISTORYID") == null) {
			// The table has no declared key: its generated ID serves as the history id.
			row.set("HISTORYID", row.get("ID"));
		}
		// The returned object is not yet persisted; callers add diff rows and write it.
		return dobj;
	}

	/** Adds one field change to a history entry. */
	public void addHistoryDiffRow(String columnName, Object prevValue, Object currentValue, DataObject historyDO) throws Exception {
		// Diff rows always attach to the first ChangeHistory row of the object.
		Row history = historyDO.getFirstRow("ChangeHistory");
		Row diff = new Row("ChangeHistoryDiff");
		diff.set("HISTORYID", history.get("HISTORYID"));
		diff.set("COLUMNNAME", columnName);
		// Both Java null and JSONObject.NULL are stored as null; other values become
		// String.valueOf, e.g. 42L becomes "42" and a JSONObject becomes its JSON text.
		diff.set("PREV_VALUE", prevValue == null || prevValue == JSONObject.NULL ? null : String.valueOf(prevValue));
		diff.set("CURRENT_VALUE", currentValue == null || currentValue == JSONObject.NULL ? null : String.valueOf(currentValue));
		historyDO.addRow(diff);
	}

	/** Records an added or deleted attachment in the history of the change named in entityIDMap ("change"). */
	public void addHistoryForAttachments(Long changeId, DataObject childDO, Map<String, Long> entityIDMap, String operation) throws Exception {
		// An explicit changeId wins over the "change" entry of the map; with neither, or with no
		// child object, nothing is recorded.
		Long id = changeId != null ? changeId : entityIDMap == null ? null : entityIDMap.get("change");
		if (id == null || childDO == null) {
			return;
		}
		// Only the first table of the child object and its first row are read.
		String table = childDO.getTableNames().isEmpty() ? null : childDO.getTableNames().get(0);
		Row att = table == null ? null : childDO.getFirstRow(table);
		DataObject history = initializeHistoryDO(id, ServiceDeskUtil.getInstance().getUserId(), "attachment_" + operation.toLowerCase(), null);
		// ATTACHMENTNAME is preferred, with NAME as the fallback.
		Object name = att == null ? null : att.get("ATTACHMENTNAME") != null ? att.get("ATTACHMENTNAME") : att.get("NAME");
		// Example: operation "DELETE" gives OPERATION "attachment_delete" with prev = name and
		// current = null; "Add" gives "attachment_add" with prev = null and current = name.
		// contains() means any operation name holding "delete" counts.
		boolean delete = operation.toLowerCase().contains("delete");
		addHistoryDiffRow("attachment", delete ? name : null, delete ? null : name, history);
		// Unlike the other history helpers, this one writes the entry itself.
		DataAccessUtil.getInstance().add(history);
	}

	/** Adds the descriptive-field changes (plans) to the history entry. */
	public void addhistoryDiffForDescriptiveFields(List<FieldDiff> differingValues, DataObject historyDO, String operationName, DataObject newdo) throws Exception {
		if (differingValues == null) {
			return;
		}
		for (FieldDiff f : differingValues) {
			Object oldV = f.getOldValue();
			Object newV = f.getNewValue();
			// Diffs where both sides are null or JSONObject.NULL are skipped, so no empty row is
			// recorded.
			if ((oldV != null && oldV != JSONObject.NULL) || (newV != null && newV != JSONObject.NULL)) {
				// For a DELETE operation (any case) the current value is recorded as null whatever
				// the diff holds.
				addHistoryDiffRow(f.getFieldOrColName(), oldV, "DELETE".equalsIgnoreCase(operationName) ? null : newV, historyDO);
			}
		}
	}

	/** Removes from the change JSON the fields the stage owns in the change's template, except keepFields. */
	public void removeFields(JSONObject stageJSON, JSONObject obj, ArrayList keepFields) throws Exception {
		JSONObject template = obj.optJSONObject("template");
		// A change without a template passes a null template id.
		ArrayList fields = ChangeTemplateODAPIUtil.getInstance().getTemplateStageWiseFields(stageJSON, template == null ? null : template.optLong("id"));
		// The list is raw, so each entry is turned into a string before matching.
		for (Object o : fields) {
			String field = String.valueOf(o);
			if (keepFields != null && keepFields.contains(field)) {
				continue;
			}
			// Fields starting with "udf" live inside the nested udf_fields object, not at the top
			// level.
			if (field.startsWith("udf")) {
				JSONObject udfs = obj.optJSONObject("udf_fields");
				if (udfs != null) {
					udfs.remove(field);
				}
			} else if ("descriptive_fields".equals(field)) {
				JSONArray plans = obj.optJSONArray(field);
				// The plans array holds entries of every stage; only those whose stage id matches
				// are removed. The loop runs backwards so a removal does not shift unvisited
				// indexes, and a null array starts at -1 and skips the loop.
				for (int i = plans == null ? -1 : plans.length() - 1; i >= 0; i--) {
					JSONObject ps = plans.getJSONObject(i).optJSONObject("stage");
					if (ps != null && ps.optLong("id") == stageJSON.optLong("id")) {
						plans.remove(i);
					}
				}
			} else {
				// Any other field is removed from the top level of the change JSON.
				obj.remove(field);
			}
		}
	}

	/** In a list, a change's stage fields are left out when the user may not view the stage. */
	public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
		// A change without an id yields 0 here.
		Long changeId = obj.optLong("id");
		// The NON_LOGIN_KEY transient value is passed on as is and may be null.
		boolean view = AccessTheChange.getInstance().isUserHasSpecificPermission((String) apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId, stageJSON.optLong("id"), apiRequest.userId, "view");
		if (!view) {
			// An empty keep list means every field the stage owns is removed.
			removeFields(stageJSON, obj, new ArrayList());
		}
	}

	/** Criteria on Change_StageDefinition: the stages the user has the permission on in the request's change. */
	public com.adventnet.ds.query.Criteria getStageCriteriaForReferedEntityAllowedValues(APIRequest apiRequest, String permission) throws Exception {
		Long changeId = getChangeId(apiRequest);
		List<Long> ids = new ArrayList<>();
		if (changeId != null) {
			// Permissions come keyed by stage id as a string; the "-1" key is skipped, and the
			// cached parent change is reused.
			JSONObject perms = AccessTheChange.getInstance().getUIPermissionsForAllStages(changeId, apiRequest.userId, null, getParentChangeJSON(apiRequest, null, true));
			for (String k : perms.keySet()) {
				if (!"-1".equals(k) && perms.getJSONObject(k).optBoolean(permission)) {
					ids.add(Long.valueOf(k));
				}
			}
		}
		// An empty id list is replaced by the single value -1, so the criteria is never built from
		// an empty array.
		return new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), ids.isEmpty() ? new Long[]{-1L} : ids.toArray(), 8);
	}

	/** Cancels the open tasks of the change (ChangeToTaskDetails) through the change task API. */
	public void cancelTasksAssociatedToChange(Long changeId) throws Exception {
		// Cancellations run as the system user, not as the requester.
		Long system = ServiceDeskUtil.getInstance().getSystemUser();
		// Every task row linked to the change is visited.
		for (Row r : DataAccessUtil.rows(DataAccessUtil.getInstance().get("ChangeToTaskDetails", DataAccessUtil.eq("ChangeToTaskDetails", "CHANGEID", changeId)), "ChangeToTaskDetails")) {
			Long taskId = (Long) r.get("TASKID");
			String status = r.get("STATUS") == null ? "" : r.get("STATUS").toString();
			// STATUS may hold JSON or a bare name, e.g. {"name":"Open"} becomes "Open"; a null
			// STATUS becomes "" and is treated as open.
			status = status.startsWith("{") ? new JSONObject(status).optString("name") : status;
			// a finished task keeps its status (given as {"name":..} or as the name)
			if ("Closed".equalsIgnoreCase(status) || "Completed".equalsIgnoreCase(status) || "Cancelled".equalsIgnoreCase(status)) {
				continue;
			}
			// The status is set by name to Cancelled through the task update API under
			// /changes/{id}/tasks.
			APIRequest req = SDPAPIUtil.invokeUpdateAPI("change_task", taskId, "/changes/" + changeId + "/tasks", new JSONObject().put("status", new JSONObject().put("name", "Cancelled")),
					system, true, true, true, false, null, false, false);
			// Failures are only logged, so the remaining tasks are still processed.
			if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
				logger.log(Level.WARNING, "Task {0} of change {1} could not be cancelled", new Object[]{taskId, changeId});
			}
		}
	}

	/** The change's associations of the relation; none when this program serves no such association (e.g. problems). */
	private JSONArray mappings(Long changeId, String relation, String entityName, Long userId) throws Exception {
		JSONArray out = new JSONArray();
		// If the association entity is not registered, an empty array is returned without any API
		// call.
		if (Entity.getByName(entityName) == null) {
			return out;
		}
		// row_count 1000 asks for one page, so at most that many associations are returned.
		APIRequest req = SDPAPIUtil.invokeListAPICall(entityName, new JSONObject().put("row_count", 1000), "/changes/" + changeId + "/" + relation, userId, true, true);
		// Data of any other shape, or a failed call, leaves the result empty.
		if (SDPAPIUtil.isAPICallSuccessfull(req) && req.er.getData() instanceof JSONObject[]) {
			for (JSONObject o : (JSONObject[]) req.er.getData()) {
				out.put(o);
			}
		}
		return out;
	}

	public JSONArray getAssociatedProblemMappingJsons(Long changeId, Long userId) throws Exception {
		return mappings(changeId, "problems", "change_problem_association", userId);
	}

	public JSONArray getInitiatedByRequestMappingJsons(Long changeId, Long userId) throws Exception {
		return mappings(changeId, "initiated_by_requests", "request_initiated_change", userId);
	}

	public JSONArray getInitiatedRequestMappingJsons(Long changeId, Long userId) throws Exception {
		return mappings(changeId, "initiated_requests", "request_caused_by_change", userId);
	}

	public JSONArray getAssociatedReleasesMappingJsons(Long changeId, Long userId) throws Exception {
		JSONArray releases = ChangeAssociationUtil.getInstance().getAssociatedRelease(changeId, true);
		// A null result becomes an empty array so callers can iterate without checks.
		return releases == null ? new JSONArray() : releases;
	}

	public JSONArray getAssociatedProjectsInitiatedByChange(Long changeId, Long userId) throws Exception {
		JSONArray projects = ChangeAssociationUtil.getInstance().getInCompleteProjectsInitiatedbyChange(changeId).optJSONArray("projects");
		return projects == null ? new JSONArray() : projects;
	}

	/** Removes each association of the relation from the change, by the id of its other side (e.g. the release). */
	public void dissociateBulkAssociations(Long changeId, String relation, String entityName, JSONArray mappings, Long userId, boolean skipAuth) throws Exception {
		if (mappings == null || mappings.length() == 0) {
			return;
		}
		// The entity must be a many-to-many relationship; the field opposite "change" names the
		// key read from each mapping, e.g. a mapping {"<other>":{"id":7}} deletes association 7.
		Field other = ((ManyToManyRelationship) Entity.getByName(entityName)).getOtherField("change");
		for (int i = 0; i < mappings.length(); i++) {
			Long id = mappings.getJSONObject(i).getJSONObject(other.getName()).getLong("id");
			APIRequest req = SDPAPIUtil.invokeDeleteAPI(entityName, id, "/changes/" + changeId + "/" + relation, userId, skipAuth, true, false, null);
			// A failed delete is logged and the loop goes on with the next mapping.
			if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
				logger.log(Level.WARNING, "{0} {1} could not be removed from change {2}", new Object[]{entityName, id, changeId});
			}
		}
	}

	public void disassociateBulkProject(Long changeId, JSONArray projects, Long userId, boolean skipAuth) throws Exception {
		dissociateBulkAssociations(changeId, "projects", "change_project_association", projects, userId, skipAuth);
	}

	/** Moves each change to the default stage and status. */
	public void resetImpactedIdsToDefaultStageStatus(List<Long> ids, String path) throws Exception {
		JSONObject stage = getDefaultStage();
		JSONObject status = getDefaultStatus();
		// Defaults are checked once before the loop, so no change is updated when either is
		// missing.
		if (stage == null || status == null) {
			throw new IllegalStateException("No default change stage and status");
		}
		Long system = ServiceDeskUtil.getInstance().getSystemUser();
		HashMap<String, Object> transientValue = new HashMap<>();
		// The fromWorkflow flag is passed as a transient value to every update.
		transientValue.put("fromWorkflow", true);
		for (Long id : ids) {
			// A new input is built for each id, holding only the stage and status ids.
			JSONObject input = new JSONObject().put("change", new JSONObject().put("stage", new JSONObject().put("id", stage.get("id"))).put("status", new JSONObject().put("id", status.get("id"))));
			SDPAPIUtil.invokeUpdateAPI("change", id, path, input, system, true, true, true, false, transientValue, false, false);
		}
	}

	/**
	 * After a change moves to a workflow that drives its stages: the approvals of stages the
	 * workflow leaves out are dropped, and a change standing in such a stage goes back to the
	 * default stage and status.
	 */
	public void performActionsOnImpactedStages(Long changeId, Long workflowId, EntityEvent event) throws Exception {
		Set<Long> wfStages = new HashSet<>();
		// Collects the stage ids the workflow's statements refer to; a missing stage_id reads as 0
		// and is ignored.
		for (StatementBean s : WorkflowUtil.getStatements(WorkflowUtil.getWorkflow(workflowId))) {
			if (s.optLong("stage_id") != 0) {
				wfStages.add(s.optLong("stage_id"));
			}
		}
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
		for (int i = 0; stages != null && i < stages.length(); i++) {
			JSONObject stage = stages.optJSONObject(i);
			// Every configured stage absent from the workflow loses its approval levels on this
			// change.
			if (stage != null && !wfStages.contains(stage.getLong("id"))) {
				ChangeWFProcessor.getInstance().deleteApprovalLevelsOfAStage(changeId, stage.getLong("id"));
			}
		}
		// The stage is read from the event's new bean; when it has none, no reset happens.
		JSONObject current = event.new_beanobj.optJSONObject("stage");
		if (current != null && !wfStages.contains(current.optLong("id"))) {
			List<Long> ids = new ArrayList<>();
			ids.add(changeId);
			// A single-id list reuses the bulk reset, which updates through the /changes path as
			// the system user.
			resetImpactedIdsToDefaultStageStatus(ids, "/changes");
		}
	}
}
