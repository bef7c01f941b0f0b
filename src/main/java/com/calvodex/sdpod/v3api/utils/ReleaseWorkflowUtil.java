/*
 * Supplies the release-module versions of the workflow lookups and clean-up steps used by the
 * ChangeWorkflowUtil hierarchy. Stage, status and role details come from ReleaseAdminUtil cache
 * calls, while stage and status ids by internal name come from direct queries on the release stage
 * tables. When stages are removed from a workflow, performOperationWhenStageRemoved finds the
 * affected releases and templates through getImpactedReleaseIds and getImpactedTemplateIds and
 * hands them to ReleaseUtil. validateFieldsInNodes reads the current request from APIContext, so
 * it only acts while a request is in context.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseWorkflowUtil extends ChangeWorkflowUtil {

	/**
	 * Private so that only InstanceHolder can create the shared instance; passes the string
	 * "release" to the ChangeWorkflowUtil constructor.
	 */
	private ReleaseWorkflowUtil() {
		super("release");
	}
	
	/**
	 * The holder class is initialized on the first getInstance call, so INSTANCE is built exactly
	 * once, with JVM class-initialization locking handling concurrent first callers.
	 */
	private static class InstanceHolder {
		static final ReleaseWorkflowUtil INSTANCE = new ReleaseWorkflowUtil();
	}
	
	public static WorkflowUtil getInstance() {
		return InstanceHolder.INSTANCE;
	}

	@Override
	public EntityBeanObject getStageDetails(Long stageId, boolean partialDataRequired) throws Exception {
		// partialDataRequired is not used; the lookup always goes through the cache keyed by "id".
		return ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stageId, "id");
	}

	@Override
	public EntityBeanObject getStageDetailsByInternalName(String stageInternalName, boolean partialDataRequired) throws Exception {
		return ReleaseAdminUtil.getInstance().getStageDetailsByInternalName(stageInternalName);
	}

	@Override
	protected EntityBeanObject getStatusDetails(Long stageId, String statusInternalName, boolean partialDataRequired) throws Exception {
		// Same ReleaseAdminUtil call as getStatusDetailsByDisplayName but with true as the last
		// argument; partialDataRequired is not passed on.
		return ReleaseAdminUtil.getInstance().getStatusDetails(stageId, statusInternalName, true);
	}

	@Override
	public EntityBeanObject getStatusDetails(Long statusId, boolean partialDataRequired) throws Exception {
		return ReleaseAdminUtil.getInstance().getStatusPartialDataFromCache(statusId, "id");
	}

	@Override
	protected EntityBeanObject getStatusDetailsByDisplayName(Long stageId, String statusName) throws Exception {
		return ReleaseAdminUtil.getInstance().getStatusDetails(stageId, statusName, false);
	}
	
	@Override
	public EntityBeanObject getRoleDetails(Long roleId) throws Exception {
		return ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(roleId, "id");
	}

	@Override
	protected EntityBeanObject getFirstStageDetails() throws Exception {
		// The first stage is always the one whose internal name is SUBMISSION's, and the last
		// stage below is CLOSE's.
		return getStageDetailsByInternalName((ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()),true);
	}

	@Override
	protected EntityBeanObject getLastStageDetails() throws Exception {
		return getStageDetailsByInternalName((ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()),true);
	}

	@Override
	public Long getStageId(String name) throws Exception {
		return getReleaseStageId(name);
	}

	@Override
	protected String getStageEntityI18NName() {
		return SDPAPIUtil.getI18NString("module.release.stages.name.si");
	}

	@Override
	protected String getStatusEntityI18NName() {
		return SDPAPIUtil.getI18NString("module.release.statuses.name.si");
	}

	@Override
	public Long getStatusId(String stageName, String statusName) throws Exception {
		// The helper returns an empty array when nothing matches or the query fails, and
		// getJSONObject(0) then throws. The id is stored as a string, and getLong parses it, e.g.
		// "305" becomes 305L.
		JSONArray filteredStatuses = getReleaseStageStatusIds(stageName, new String[]{ statusName });
		return filteredStatuses.getJSONObject(0).getLong("id");
	}
	
	@Override
	public JSONArray getStatusIds(String stageName, String[] statusNames) {
		return getReleaseStageStatusIds(stageName, statusNames);
	}

	/**
	 * Reads STAGEID from ReleaseStageDefinition for the row whose INTERNALNAME matches name and
	 * returns the first value found.
	 */
	private Long getReleaseStageId(String name) throws Exception {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseStageDefinition"));
			sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "STAGEID")); 
			sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"));
			sql.setCriteria(new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"),name, 0));
			DataObject obj = DataAccessUtil.getInstance().get(sql);
			LOGGER.log(Level.FINE,"ReleaseStage DataObject: {0}",obj);
			return (Long) obj.getFirstValue("ReleaseStageDefinition","STAGEID");
		} catch (Exception e) {
			// Every failure, including the cast and the query, is rethrown under one generic
			// message with the original exception kept as the cause.
			throw new Exception("Error occured while updating dynamic values for release stages" , e);
		}
	}
	
	/**
	 * Builds an array of {"id": "<statusId>"} objects for the statuses of one stage whose internal
	 * names appear in statuses. Errors are logged and never thrown, so callers receive an empty or
	 * partly filled array instead.
	 */
	private JSONArray getReleaseStageStatusIds(String stage, String[] statuses) {
		
		JSONArray statusArray = new JSONArray();

		try {
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseStageBasedStatus"));
			sql.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"));       
		    sql.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "INTERNALNAME"));

		    sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "STAGEID"));
		    sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"));
			// The STAGEID join links each status to its stage so that the stage's INTERNALNAME can
			// be filtered in the same query.
			sql.addJoin(new Join("ReleaseStageBasedStatus", "ReleaseStageDefinition", new String[] { "STAGEID" }, new String[] { "STAGEID" }, 2));

			Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"), stage, 0);
			Criteria statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "INTERNALNAME"), statuses, 8);

			// Both conditions must hold: the stage name matches and the status internal name is
			// among the requested ones.
			sql.setCriteria(stageCriteria.and(statusCriteria));
			DataObject obj = DataAccessUtil.getInstance().get(sql);
			LOGGER.log(Level.FINE,"ReleaseStageStatus DataObject: {0}",obj);
			// Only the status rows are read; the stage columns serve only the filter.
			Iterator it = obj.getRows("ReleaseStageBasedStatus");
			while(it.hasNext())
	        {
	            Row row = (Row) it.next();
	            Long statusId = (Long) row.get("STATUSID");
	            // The id is converted to a string, e.g. 305 becomes "305", which getStatusId later
	            // parses back.
	            statusArray.put(new JSONObject().put("id", statusId.toString()));
	        }
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occured while fetching status ids", e.getMessage());
		}
		return statusArray;
	}
	
	@Override
	protected String getTransformedConnectorSourcePortForUDF(String sourcePort) throws Exception {
		// sourcePort holds an option id; the option's name forms the port, e.g. an option named
		// "High" gives "output_High".
		String sourcePortSuffix = SDPAPIUtil.getEntityBeanObject("option", Long.valueOf(sourcePort)).getString("name"); //No i18n
		return "output_" + sourcePortSuffix;
	}
	
	@Override
	protected String getUntransformedConnectorSourcePortForUDF(StatementBean sourceStmt, String sourcePort) throws Exception {
		// Reverses the transformation: searches the statement field's UDF options by name, asking
		// for a single row, and returns the first match's id as a string, or null when no option
		// matches.
		JSONObject listInfoOption = (new JSONObject()).put("row_count", 1);
		listInfoOption.put("search_criteria", RuleParser.getCriteriaObject("name", sourcePort, 0));
		APIRequest apiRequestUDF = SDPAPIUtil.invokeListAPICall("option", listInfoOption, "udf_fields/" + sourceStmt.optString("field") + "/options", null, Boolean.valueOf(true), Boolean.valueOf(false));
		JSONArray allowedValues = apiRequestUDF.er.getResultJSON(EntityOperation.GET).optJSONArray("options");
		return allowedValues.length() < 1 ? null : allowedValues.getJSONObject(0).get("id").toString();
	}

	@Override
	protected String getUDFAllowedValueId(JSONObject allowedValue) {
		return allowedValue.getString("id");
	}
	
	@Override
	public Criteria getWorkflowStageCriteria(WorkflowBean workflow) throws Exception{
		List<Long> wfStages = getStages(workflow);
		if(wfStages != null){
			// Returns null when getStages yields null instead of building an empty criterion.
			return new Criteria(Column.getColumn("ReleaseStageDefinition", "STAGEID"),wfStages.toArray(),8);
		}
		return null;
	} 
	
	@Override
	public Criteria getWorkflowStatusCriteria(WorkflowBean workflow) throws Exception{
		List<Long> wfStatus = getStatuses(workflow);
		if(wfStatus != null){
			return new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"),wfStatus.toArray(),8);
		}
		return null;
	} 
	
	/**
	 * A null criteria leaves the query unfiltered, so every ReleaseDetails row is returned. Query
	 * errors are logged and whatever ids were collected so far are returned.
	 */
	public List<Long> getImpactedReleaseIds(Criteria criteria){
		List<Long> releaseIds = new ArrayList<>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
		sql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
		if(criteria != null){
			sql.setCriteria(criteria);
		}
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iterator = dataObject.getRows("ReleaseDetails");
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				releaseIds.add((Long)row.get("RELEASEID"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while fetching impacted release ids", e.getMessage());
		}
		return releaseIds;
	}

	/**
	 * Selects template ids from TemplateFieldValues where DEFAULT_VALUE is one of
	 * conflictingStages, FIELD_ID is the ColumnAliases id for "release.stage", and TEMPLATE_ID
	 * belongs to a ReleaseTemplateDetails row of this workflow. Both lookups run as subqueries
	 * through DerivedColumn. Errors propagate, and a template with several matching rows appears
	 * more than once.
	 */
	public static List<Long> getImpactedTemplateIds(long workflowId, List<Long> conflictingStages) throws Exception{
		SelectQuery templateQuery = new SelectQueryImpl(new Table("TemplateFieldValues"));
		templateQuery.addSelectColumn(Column.getColumn("TemplateFieldValues", "ID"));
		templateQuery.addSelectColumn(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"));

		Criteria conflictingStagesCriteria = new Criteria(Column.getColumn("TemplateFieldValues", "DEFAULT_VALUE"), conflictingStages.toArray(), 8);

		SelectQuery columnAliasQuery = new SelectQueryImpl(new Table("ColumnAliases"));
		columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		columnAliasQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), "release.stage", 0));
		Criteria columnAliasCriteria = new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), new DerivedColumn("ColAlias", columnAliasQuery), 0);

		SelectQuery workFlowSubQuery = new SelectQueryImpl(new Table("ReleaseTemplateDetails"));
		workFlowSubQuery.addSelectColumn(Column.getColumn("ReleaseTemplateDetails", "TEMPLATEID"));
		workFlowSubQuery.setCriteria(new Criteria(Column.getColumn("ReleaseTemplateDetails", "WORKFLOWID"), Long.valueOf(workflowId), 0));
		Criteria workflowCriteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), new DerivedColumn("WorkflowAlias", workFlowSubQuery), 8);

		templateQuery.setCriteria(conflictingStagesCriteria.and(workflowCriteria).and(columnAliasCriteria));

		DataObject templateDO = DataAccessUtil.getInstance().get(templateQuery);

		List<Long> templateIds = new ArrayList<>();
		Iterator it = templateDO.getRows("TemplateFieldValues");
		while(it.hasNext()) {
			Row row = (Row) it.next();
			templateIds.add((Long)row.get("TEMPLATE_ID"));
		}
		return templateIds;
	}
	
	@Override
	public void performOperationWhenStageRemoved(Long workflowId, Map<String, ArrayList> removedStages) throws Exception {
		Criteria wfCriteria = new Criteria(Column.getColumn("ReleaseDetails", "WFID"), workflowId, 0);
		Criteria activeCriteria = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0);
		wfCriteria = wfCriteria.and(activeCriteria);
		Criteria closedStatusCriteria = new Criteria(Column.getColumn("ReleaseDetails","STATUSID"),ReleaseUtil.getInstance().getClosedStatusIds().toArray(), 9);
		wfCriteria = wfCriteria.and(closedStatusCriteria);
		List<Long> wfImpactedReleaseIds = getImpactedReleaseIds(wfCriteria);
		ArrayList<Long> conflictingStages = removedStages.get("id");
		if(!wfImpactedReleaseIds.isEmpty()) {
			// Each affected release has its tasks checked and cancelled, its approvals invalidated
			// and a workflow history entry added, in that order.
			for(Long releaseId : wfImpactedReleaseIds){
				ReleaseUtil.getInstance().checkAndCancelTasks(releaseId, conflictingStages);
				ReleaseUtil.getInstance().invalidateAllApprovals(releaseId, conflictingStages);
				ReleaseUtil.getInstance().addWorkflowHistoryInModule(releaseId, removedStages.get("name"));
			} 
			// Only the releases currently sitting in a removed stage are reset. The query reuses
			// wfCriteria, so these are a subset of the releases processed above.
			Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseDetails","STAGEID"),conflictingStages.toArray(), 8);
			ReleaseUtil.getInstance().resetToDefaultStageStatus(getImpactedReleaseIds(wfCriteria.and(stageCriteria)));
		}
		// Templates are handled whether or not any release matched.
		List<Long> impactedTemplateIds = getImpactedTemplateIds(workflowId, conflictingStages);

		if(!impactedTemplateIds.isEmpty()) {
			ReleaseUtil.getInstance().modifyDefaultStageStatusInReleaseTemplate(impactedTemplateIds);
		}
	}

	/**
	 * Validations based on stages allowed in workflow and the stage wise static fields
	 * Applicable for Release module allowed types
	 * Exception will be thrown if the field in the node is present in the stage which is not associated to the workflow
	 * @param fieldsInNode - fields used in the node
	 * @param type - type of node
	 * @throws Exception
	 */
	@Override
	public void validateFieldsInNodes(JSONArray fieldsInNode, String type) throws Exception {
		// Switch nodes are never checked.
		if(type.equals("Switch")){
			return;
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The check runs only when a request is in context and its workflow JSON has
		// allowed_stages_config equal to "ONLY_WF_STAGES"; otherwise the method returns without
		// validating.
		if(apiRequest != null && apiRequest.inputData.getInputJSON().getJSONObject("workflow").has("allowed_stages_config") && apiRequest.inputData.getInputJSON().getJSONObject("workflow").getString("allowed_stages_config").equals("ONLY_WF_STAGES")) {
			Map<String, List<String>> stageWiseFields = ReleaseConstants.STAGE_WISE_STATIC_FIELDS;
			WorkflowBean workflow = (WorkflowBean) apiRequest.inputData.getCurrentBeanObject();
			// The conflicting stages for this workflow are turned into internal names, and each
			// one keys its list of static fields in STAGE_WISE_STATIC_FIELDS.
			List<String> stagesNotInWf = ReleaseUtil.getInstance().getStageInternalNames(ReleaseUtil.getInstance().getConflictingStages(null, workflow));
			// fieldName is set only for Condition and FieldUpdate nodes; for any other type it
			// stays empty.
			String fieldName = "";
			if(!stagesNotInWf.isEmpty()) {
				for (String stage : stagesNotInWf) {
					List<String> stageNotInWfFields = stageWiseFields.get(stage);
					for (int i = 0; i < fieldsInNode.length(); i++) {
						JSONObject fieldJson = fieldsInNode.getJSONObject(i);
							switch (type) {
								case "Condition":
									fieldName = fieldJson.getString("field");
									break;
								case "FieldUpdate":
									fieldName = fieldJson.getString("name");
									break;
								default:
						}
						String fieldInternalName = "";
						// UDF fields are skipped. A dotted name is cut at its first dot, e.g.
						// "priority.name" becomes "priority", before it is compared with the
						// stage's fields.
						if(!fieldName.contains("udf_fields")) {
							if (fieldName.contains(".")) {
								fieldInternalName = fieldName.substring(0, fieldName.indexOf("."));
							} else {
								fieldInternalName = fieldName;
							}
							if (stageNotInWfFields.contains(fieldInternalName)) {
								// The first field that belongs to a stage outside the workflow
								// stops validation with error code 4001, and the node type is
								// passed along.
								throw new SDPAPIException("workflow.stage.fields.error.message", 4001, type);
							}
						}
					}
				}
			}

		}
	}
}
