/*
 * Serves tasks that belong to a change, layering stage-based rules on top of the general task
 * handler. For list views, getLinks builds action links only for a stage the user may edit and
 * stores that stage on the request as CHANGE_TASK_STAGE, where getStageJson reads it later.
 * isAuthorized works through several checks in turn: it resolves the parent change, finds the
 * task's stage with getStageJson, rejects writes to non-participating stages, and applies
 * per-stage view/edit permissions. It then tries crossed-stage global edit, the base role check
 * and finally owner/group association. List queries are limited to viewable stages, and assign
 * history is renamed and pushed to the parent change.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTaskHandler extends TaskHandler {

	private static final Logger LOGGER = Logger.getLogger(ChangeTaskHandler.class.getName());
	/**
	 * Static and shared by every instance; if the singleton lookups in the static block fail, the
	 * error is logged and these stay null.
	 */
	private static ChangeODAPIUtil chgODUtil = null;
	private static HashMap<String, CMBaseHandler> stageHandlerMap = null;
	private static AccessTheChange acChange = null;

	static {
		try {
			chgODUtil = ChangeODAPIUtil.getInstance();
			acChange = AccessTheChange.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex.getMessage());
		}
	}

	public ChangeTaskHandler(Entity entity) throws Exception {
		super(entity);
		// Each construction replaces the static map, so all instances see the map fetched by the
		// most recent constructor.
		stageHandlerMap = chgODUtil.getStageHandlers();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {

		JSONArray links = new JSONArray();
		if (!forListView) {
			links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
		} else {
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			if (inputData != null && inputData.length() != 0 && (inputData.opt("change_stage") != null || inputData.opt("operations_required") == null)) {
				if (inputData != null && inputData.opt("change_stage") != null) {
					// The stage id is tested both as it came in and as a Long, because the JSON id
					// may arrive as a string or a number and contains relies on equals.
					List<Long> editPermittedStageIds = acChange.getEditPermittedStageIds(apiRequest.navigationInfo.getParentId(),apiRequest.userId);
					JSONObject stage_data = (JSONObject) inputData.get("change_stage");
					// Even without per-stage edit rights, the user may get links when the
					// crossed-stage config flag is "true" and global edit is allowed on the parent
					// change.
					Boolean canUserEditTask = "true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("CrossedStageTaskEdit", "AllowSuperUsersToEditCrossedTask")) && acChange.toAllowGlobalEdit(apiRequest.userId, apiRequest.navigationInfo.getParentId(), null, null);
					if (stage_data == null||editPermittedStageIds.contains(stage_data.get("id"))||editPermittedStageIds.contains(Long.valueOf(stage_data.get("id").toString()))||canUserEditTask) {
						JSONObject stageJson = ChangeAdminODAPIUtil.getInstance().getStage(stage_data.getLong("id")).getJSONObject("change_stage");
						// Cached on the request so that getStageJson returns this stage for later
						// checks on the same request.
						apiRequest.setTransientValue("CHANGE_TASK_STAGE",
								stageJson);
						links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
					}

				}
			} else {
				includeList = new LinkedList<String>();
				includeList.add("add");
				links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
			}
		}

		return links;
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Metainfo requests pass as soon as the base role check passes; when it fails, the stage
		// checks below still run.
		if("metainfo".equals(apiRequest.convenienceOperationName) && super.isAuthorized(authInfo, definedRoles, eob, apiRequest))
			return true;
		LOGGER.log(Level.INFO, "ChangeTaskHandler Is Authorized called ");
		EntityOperation operation = apiRequest.operation;
		JSONObject changeBean = null;
		NavigationInfo parentInfo = null;
		// The change may be the direct parent or the grandparent, for example for a comment on a
		// task inside a change.
		if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity().getName().equals("change")) {
			parentInfo = apiRequest.navigationInfo;
		} else if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName().equals("change")) {
			parentInfo = apiRequest.navigationInfo.getGrandParentInfo();
		}
		// A full parent bean is reused. Otherwise the change is fetched and stored back into the
		// navigation info, marked as not partial, so later calls on this request reuse it.
		if (parentInfo != null && !parentInfo.getParentBean().isPartialObject()) {
			changeBean = (JSONObject) authInfo.parentInfo.getParentBean();
			chgODUtil.getParentChangeJSON(apiRequest, (EntityBeanObject)changeBean, false);
		} else {
			changeBean = chgODUtil.getParentChangeJSON(apiRequest, null, true);
			if(parentInfo != null) {
			parentInfo.setParentBean((EntityBeanObject)changeBean);
			parentInfo.getParentBean().setPartialObject(false);
			}
		}
		// Skipping authorization comes after the change is resolved, so the parent bean is still
		// cached for the rest of the request.
		if (apiRequest.requestPolicy.skipAuthorization || MDHThreadLocal.getAdditionalInfo("FROM_COPY_CHANGE")!=null) {
			return true;
		}

		boolean isAuthorized = true;
		if("true".equals(apiRequest.getTransientValue("fromListViewFilter")))
			return acChange.toAccessChangeModule();
		JSONObject stageJson = getStageJson(authInfo, apiRequest, eob);
		// -1 means "no stage known" and is tested against below.
		Long stageId = -1L;
		if (stageJson == null) {
			// A new task with no stage takes the change's current stage, written into the bean so
			// the created task carries it.
			if (EntityOperation.ADD.equals(operation) && apiRequest.entity.getName().equals("change_task") && eob != null) {
				stageJson = changeBean.getJSONObject("stage");
				eob.put("stage", stageJson);
				stageId = stageJson.getLong("id");
			}
		} else {
			stageId = stageJson.getLong("id");
		}

		// Add, update or delete on a task with no resolvable stage is refused, unless the call is
		// a convenience operation or comes from link building.
		if (apiRequest.entity.getName().equals("change_task") && (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation) || EntityOperation.DELETE.equals(operation)) && stageId == -1 && apiRequest.convenienceOperationName == null && !authInfo.isFromLinks()) {
			return false;
		}

		// Writes to tasks or worklogs in a stage that does not take part in the change's workflow
		// raise error 4002 with a localized "operation not allowed" message. GET is still allowed.
		if (stageId != -1 && (apiRequest.entity.getName().equals("change_task") || apiRequest.entity.getName().equals("change_worklog")) && ChangeWorkflowUtil.getInstance().isStageParticipating(Long.valueOf(changeBean.getLong("id")), stageId, changeBean) == false && !EntityOperation.GET.equals(operation)) {
			String displayKey = apiRequest.entity.getName().equals("change_task") ? "common.task" : "sdp.requests.common.worklog";
			String operationKey = ChangeAPIConstants.CUD_I18N_MAP.get(operation.name());
			throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString(displayKey), SDPAPIUtil.getI18NString(operationKey)}), 4002);
		}
		JSONObject stagesPerm = acChange.getmodifiedPermissionForAllStages(changeBean.getLong("id"),apiRequest, false, stageId == -1 ? true:false);
		// Permissions are keyed by stage id as a string, for example stage 5 reads
		// stagesPerm["5"]; with no stage the key is "-1".
		JSONObject stagePerm = stagesPerm.getJSONObject(String.valueOf(stageId));
		
		Boolean viewPermission;
		// A JSON null view permission falls back to the permissions recorded before workflow
		// settings were applied, stored on the request under the change id and user id.
		if (stagePerm.get("view").equals(null)) {
			viewPermission = ((JSONObject) apiRequest.getTransientValue(
					"StagePermissionsBeforeApplyingWFSetting_" + changeBean.getString("id") + "_" + apiRequest.userId))
							.getJSONObject(String.valueOf(stageId)).optBoolean("view");
		}else
			viewPermission = stagePerm.optBoolean("view");

		if (apiRequest.entity.getName().equals("comment")) { // check view permission alone for comment
			isAuthorized = isAuthorized && viewPermission;
		 }else {
			// GET needs view permission; every other operation needs edit permission on the stage.
			isAuthorized = isAuthorized && ((EntityOperation.GET.equals(operation)) ? viewPermission  : (stagePerm.optBoolean("edit")));
		 }

		// A failed update can still be allowed for crossed-stage tasks when the config flag is
		// "true" and the user may edit the change globally.
		if (!isAuthorized && EntityOperation.UPDATE.equals(operation) && "true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("CrossedStageTaskEdit", "AllowSuperUsersToEditCrossedTask"))) {
			isAuthorized = acChange.toAllowGlobalEdit(apiRequest.userId, Long.valueOf(changeBean.getLong("id")), null, (EntityBeanObject) changeBean);
		}
		// Organize, and deleting a change task, are decided by the stage permissions alone,
		// without the base role check.
		if ("organize".equals(apiRequest.convenienceOperationName) || (operation.equals(EntityOperation.DELETE) && apiRequest.entity.getName().equals("change_task"))) {
			return isAuthorized;
		}
		if (isAuthorized && ("_links".equals(apiRequest.convenienceOperationName) || authInfo.isFromLinks())) {
			return isAuthorized;
		}
		isAuthorized = isAuthorized && super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
		if(!isAuthorized) {
			LOGGER.log(Level.INFO, "Basic auth is false, so checking for group and owner for the task ");
			// As a last resort the user qualifies by owning the task or by appearing in the
			// technician map of the task's group.
			HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo, this.entity, eob);
			Long taskOwner = map.get("ownerId") != null ? (Long) map.get("ownerId") : null;
			Long taskGroup = map.get("groupId") != null ? (Long) map.get("groupId") : null;
	
			boolean isTaskAssociated = Boolean.FALSE;
			if (taskOwner != null) {
				isTaskAssociated = apiRequest.userId.equals(taskOwner);
			}
			if (taskGroup != null && isTaskAssociated == false) {
				isTaskAssociated = HdServiceDeskUtil.getInstance().getQueueTechnicians(taskGroup.toString()).get(apiRequest.userId) != null;
			}
			if (apiRequest.operation.equals(EntityOperation.GET)) {
				return isTaskAssociated;
			}
			// Writes by an associated user are further limited to tasks whose stage the change has
			// not yet crossed.
			return isTaskAssociated && !acChange.isStageCrossed((EntityBeanObject) changeBean, stageJson.getString("internal_name"));
		}
		return isAuthorized;
	}

	/**
	 * Sources are tried in a fixed order, and the first applicable one wins. A direct add uses the
	 * incoming bean's stage, which may be null; update or delete use the stored bean's stage.
	 * After that come the request-cached CHANGE_TASK_STAGE, a TaskBean, the parent change_task
	 * bean (for sub-entities of a task), and a lookup of the task by entityId. Null is returned
	 * when none applies.
	 */
	private JSONObject getStageJson(AuthInfo authInfo, APIRequest apiRequest, EntityBeanObject eob) throws Exception {
		EntityOperation operation = apiRequest.operation;
		apiRequest.entity.getName();
		if (EntityOperation.ADD.equals(operation) && apiRequest.entity.getName().equals("change_task")) {
			if (!authInfo.isFromLinks() && apiRequest.convenienceOperationName == null) {
				return eob.optJSONObject("stage");
			}
		}
		if (authInfo != null && authInfo.oldBean != null && (EntityOperation.UPDATE.equals(operation) || EntityOperation.DELETE.equals(operation))) {
			return authInfo.oldBean.getJSONObject("stage");
		}
		if (apiRequest.getTransientValue("CHANGE_TASK_STAGE") != null) {
			return (JSONObject) apiRequest.getTransientValue("CHANGE_TASK_STAGE");
		}
		if (eob != null && eob instanceof TaskBean) {
			return eob.optJSONObject("stage");
		}
		if (apiRequest.convenienceOperationName == null && apiRequest.navigationInfo.getParentBean() != null && apiRequest.navigationInfo.getParentEntity() != null && apiRequest.navigationInfo.getParentEntity().getName().equals("change_task")) {
			return apiRequest.navigationInfo.getParentBean().optJSONObject("stage");
		}
		if (apiRequest.entityId != null && apiRequest.entity.getName().equals("change_task")) {
			return SDPAPIUtil.getEntityBeanObject("change_task", apiRequest.entityId).getJSONObject("stage");
		}
		return null;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);

		JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null, true);
		Long changeId = parentChangeJson.getLong("id");
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
		EntityBeanObject obj = (EntityBeanObject) parentChangeJson;
		obj.merge(parentChangeJson);
		ArrayList<Long> viewableStages = new ArrayList<Long>();
		// When a change is being copied, every stage counts as viewable.
		Boolean isFromCopyChange = MDHThreadLocal.getAdditionalInfo("FROM_COPY_CHANGE")!=null ? true: false;

		for (int i = 0; i < stages.length(); i++) {
			JSONObject stageJSON = stages.getJSONObject(i);
			
			Boolean viewPermission = false;
			// A "nonLogin" transient map supplies the user and key used for the permission
			// computation in place of the requesting user.
			HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
			try {
				if(isFromCopyChange) {
					viewPermission=true;
				}else {
					Long userId = apiRequest.userId;
					String authKey = null;
					if (nonLogin != null) {
						userId = (Long) nonLogin.get("user");
						authKey = (String) nonLogin.get("key");
					}
					acChange.getUIPermissionsForAllStages(changeId, userId, authKey, (EntityBeanObject) parentChangeJson);
	
					// Permissions are read from the request under the change id and the requesting
					// user id after the per-stage computation call.
					JSONObject perms = ((JSONObject) apiRequest.getTransientValue("StagePermissionsBeforeApplyingWFSetting_" + changeId + "_" + apiRequest.userId));
	
					viewPermission = perms.getJSONObject(stageJSON.getString("id")).optBoolean("view");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (viewPermission) {
				viewableStages.add(stageJSON.getLong("id"));
			}
		}

		// If no stage is viewable, the -1 "no stage" id is used so that no task matches.
		if (viewableStages.isEmpty()) {
			viewableStages.add(-1L);
		}
		if (viewableStages.size() > 0) {
			// 8: IN comparator
			Criteria stageCriteria = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), viewableStages.toArray(), 8);
			// The stage condition is ANDed with any existing criteria so the base scoping stays in
			// force.
			Criteria criteria = query.getCriteria();
			criteria = criteria != null ? criteria.and(stageCriteria) : stageCriteria;
			query.setCriteria(criteria);
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO) throws Exception {
		EntityBeanObject eob = super.getPartialFieldsForParentHistory(newDO);
		if (newDO.containsTable("ChangeToTaskDetails")) {
			Long changeStageID = (Long) newDO.getFirstRow("ChangeToTaskDetails").get("STAGEID");
			eob.put("stage", changeStageID);
		}
		return eob;
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception { // get name of the refer object
		if ("tags".equals(field.getName())) {
			return super.getNameForReferEntity(value, field);
		}
		JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.parseLong(value.toString()));
		if (partialData.has("name")) {
			value = partialData.get("name");
		}
		return value;
	}
	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		// Stage diffs use the field name itself as the column name instead of the inherited
		// mapping.
		if (field.getName().equals("stage")) {
			return field.getName();
		}
		return super.getColumnNameForHistoryDiff(field);
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		if(operation.equals("assign")) {
			APIHandler handler = info.getParentEntity().getHandlerInstance();
			List<FieldDiff> newHistoryDiffValues = new ArrayList<>();
			for(FieldDiff hisDiffValue: historyDiffValues) {
				String fieldName = hisDiffValue.getFieldOrColName();
				if(fieldName.equals("OwnerID")) {
					fieldName = "task_owner";
				}else if(fieldName.equals("GroupID")) {
					fieldName = "group";
				}
				newHistoryDiffValues.add(new FieldDiff(fieldName, hisDiffValue.getOldValue(), hisDiffValue.getNewValue()));
			}
			
			Row row = childDO.getFirstRow("TaskDetails");
			Long Id = (Long) row.get("TASKID");
			String name = (String) row.get("TITLE");
			
			 row = childDO.getFirstRow("ChangeToTaskDetails");
			Long stageId = (Long) row.get("STAGEID");
			
			if (stageId != null) {
				newHistoryDiffValues.add(new FieldDiff("STAGEID", null, stageId));
			}
			if (name != null) {
				newHistoryDiffValues.add(new FieldDiff("title", null, name));
			}
			if (Id != null) {
				newHistoryDiffValues.add(new FieldDiff("TaskID", null, Id));
			}
			((PreDefaultEntityHandler)handler).addHistoryForChildUpdate(info.getParentId(), this.entity, entity.getName()+"_"+operation, desc, newHistoryDiffValues , childDO, entityIDMap, null);
		}
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// Requests that skip authorization keep the incoming criteria untouched, and the inherited
		// narrowing is not applied.
		if(apiRequest.requestPolicy.skipAuthorization){
			return cri;
		}
		Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(cri,referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(referEnt.getName().equals("change_stage")) {
			// For stage references, a stage criterion built for the "edit" permission is ANDed in,
			// narrowing which stages are offered as allowed values.
			Criteria stageCri = chgODUtil.getStageCriteriaForReferedEntityAllowedValues(apiRequest, "edit");
			criteria = (criteria == null ? stageCri : criteria.and(stageCri));
		}
		return criteria;
	}

}
