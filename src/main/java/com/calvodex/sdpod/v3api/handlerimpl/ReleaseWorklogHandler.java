/*
 * Adapts the worklog handler for worklogs under a release or a release task. Under a release,
 * access uses the release child-entity check and history diffs are keyed by API field names.
 * Conversion copies the parent task's stage onto the worklog row. List queries move the release
 * field to the end when associated_entity is requested and, when workflow-driven stages are on,
 * are narrowed to stage-scoped worklogs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseWorklogHandler extends WorklogHandler {

	public ReleaseWorklogHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		String parent = info.parentInfo.getParentEntity().getName();
		if(parent.equals("release")) {
			// Updates are judged on the stored worklog (oldBean); other operations use the
			// incoming bean.
			EntityBeanObject worklogBean = apiRequest.operation != EntityOperation.UPDATE ? eob : info.oldBean;
			return ReleaseAuthUtil.getInstance().isChildEntityOperationAuthorized(info, worklogBean,apiRequest);
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject entityDO = super.convertToDO(apiRequest);
		NavigationInfo navInfo = apiRequest.navigationInfo;
		// Only nested paths with a grandparent and both release and release_task ids apply. The
		// task is fetched through an internal GET of /releases/{id}/tasks/{id}, and its stage id
		// is written into the worklog row's stage column.
		if (navInfo != null && navInfo.getGrandParentInfo() != null) {
			if(navInfo.isEntityInPath("release") && navInfo.isEntityInPath("release_task")){
				String reqPathTask = "/releases/"+navInfo.getEntityIdInPath("release")+"/tasks/"+navInfo.getEntityIdInPath("release_task");
				EntityBeanObject task = (EntityBeanObject) SDPAPIUtil.invokeGetAPI("release_task", navInfo.getParentId(), reqPathTask, null, true, true, false, null).er.getResultJSON(EntityOperation.GET).getJSONObject("task");
				EntityBeanObject task_stage = task.getEntityBeanObject("stage");
				// When the task has no stage, the worklog row keeps the stage it got from the base
				// conversion.
				if(null!=task_stage){
					Row row	 = entityDO.getFirstRow(entity.getFieldByName("stage").getTableName());
					row.set(entity.getFieldByName("stage").getColumnName(),task_stage.getId());
					entityDO.updateRow(row);
				}
			}
		}
		return entityDO;
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.parseLong(value.toString()));
		if (partialData.has("name")) {
			value = partialData.get("name");
		}
		return value;
	}

	@Override
	public String getColumnNameForHistoryDiff(com.calvodex.sdpod.v3api.entity.Field field) {
		// The parent entity is read from the request bound to APIContext, so this depends on a
		// current API request being set.
		if("release".equals(APIContext.getAPIRequest().navigationInfo.getParentEntity().getName())){
			return field.getName();
		}
		return super.getColumnNameForHistoryDiff(field);
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
	{
		List<String> fieldsReq = input.getRequiredFields();
		// The ListInfo list is changed in place. One "release" entry is removed and one is
		// appended, so "release" ends up last and is added if it was absent.
		if(fieldsReq!=null && fieldsReq.contains("associated_entity")) {
			fieldsReq.remove("release");
			fieldsReq.add("release");
		}
		super.addSelectColumnsToSelectQuery(query, input);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		 super.applyScopingRulesForSelectQuery(query, apiRequest);
		// Stage scoping is skipped when inactive values are requested. The release bean comes from
		// the grandparent when one exists, as in task worklogs, and otherwise from the parent.
		if (!apiRequest.inputData.isIncludeInactiveValueEnabled()) {
			EntityBeanObject releaseObj = apiRequest.navigationInfo.getGrandParentInfo() != null ? apiRequest.navigationInfo.getGrandParentInfo().getParentBean() : apiRequest.navigationInfo.getParentBean();
			// Worklogs listed directly under a release task are never stage-scoped; others are
			// scoped only if the release has workflow-driven stages enabled.
			if (!apiRequest.navigationInfo.getParentEntity().getName().equals("release_task") && ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseObj)) {
				Criteria stageCriteria = ReleaseUtil.getInstance().getStageScopedWorklogCriteria(releaseObj);
				Criteria baseCriteria = query.getCriteria();
				// The stage criteria stands alone when the query had none; otherwise it is
				// combined with the existing criteria using AND.
				if (baseCriteria == null) {
					baseCriteria = stageCriteria;
				} else {
					baseCriteria = baseCriteria.and(stageCriteria);
				}
				query.setCriteria(baseCriteria);
			}
		}
	}
}
