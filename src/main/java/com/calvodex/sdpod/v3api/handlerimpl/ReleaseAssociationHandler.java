/*
 * Serves the v3 API's many-to-many links between releases and changes or projects, adding
 * release-specific rules on top of MtoNRelationshipHandlerImpl. isAuthorized checks module, roles,
 * trashed changes, site restriction and project edit rights, and only then defers to the
 * superclass. Listing narrows the query with setCriteria and trims each linked entity to the keys
 * in REQUIRED_FIELDS. On add, convertToDO validates the link, lets the linked entity keep at most
 * one live release (links to trashed releases are deleted first), and may copy change down times
 * into the release. appendAssociationHistory then writes history against the release and against
 * the change or project.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectAssociationUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAssociationHandler extends MtoNRelationshipHandlerImpl {

	private static final Logger LOGGER = Logger.getLogger(ReleaseAssociationHandler.class.getName());

	public ReleaseAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// Stays false through every early return, so any failed check denies access without
		// reaching super.isAuthorized.
		boolean result = false;
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		String userType = sdUtil.getUserType();
		EntityOperation operation = info.originalEntityOperation;
		// Any operation other than GET counts as an edit, so POST, PUT and DELETE all need the
		// modify roles below.
		boolean isEdit = !EntityOperation.GET.equals(operation);
		// When the request comes in under a release path, ReleaseAuthUtil decides child-operation
		// access; otherwise the change module, the view role and, for edits, the modify role are
		// checked here.
		if ((info.parentInfo != null && info.parentInfo.isEntityInPath("release"))) {
			if (!ReleaseAuthUtil.getInstance().isChildEntityOperationAuthorized(info, eob, apiRequest)) {
				return result;
			}
		} else {
			if (!sdUtil.isModuleEnabled("ChangeModule")) {
				return result;
			}
			if (EntityOperation.GET.equals(apiRequest.operation) && !apiRequest.isUserInRole("ViewReleases")) {
				return result;
			}
			if (isEdit && !apiRequest.isUserInRole("ModifyReleases")) {
				return result;
			}
		}

		if ("release_change_association".equals(relationship.getName())) {
			if (!sdUtil.isModuleEnabled("ChangeModule")) {
				return result;
			}
			// These change checks run only when parentInfo exists and has no change in its path;
			// with a null parentInfo the whole block is skipped.
			if (info.parentInfo != null && !info.parentInfo.isEntityInPath("change")) {
				if (EntityOperation.GET.equals(apiRequest.operation)) {
					// A GET ends here with the ViewChanges role alone as the answer, so
					// super.isAuthorized is not consulted for it.
					return apiRequest.isUserInRole("ViewChanges");
				} else if (!"_links".equals(apiRequest.convenienceOperationName)
						&& apiRequest.navigationInfo != null) {
					String baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
					// From the release side the change id comes from the request bean; from any
					// other parent it is read from the navigation path.
					Long changeId = "release".equals(baseEntityName)
							? eob.getEntityBeanObject("change").getId()
							: apiRequest.navigationInfo.getEntityIdInPath(baseEntityName);
					if (AccessTheChange.getInstance().isTrashedChange(changeId)) {
						return result;
					}
					// Site-restricted users must also be associated to the change.
					if (ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction()
							&& !AccessTheChange.getInstance().isUserAssociatedToChange(changeId, apiRequest.userId)) {
						return result;
					}
				}
				if (!apiRequest.isUserInRole("ModifyChanges")) {
					return result;
				}
			}
		}
		if ("release_project_association".equals(relationship.getName())) {
			// Access is denied when the projects tab is hidden, or when the user is neither a
			// technician nor a requester allowed to see project associations.
			if (!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()
					|| !"Technician".equals(userType) && (!"Requester".equals(userType)
					|| !sdUtil.showProjAssociationtoRequester())) {
				return result;
			}
			if (isEdit && eob != null) {
				String baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
				// The project id is found the same way as the change id above: from the bean when
				// the parent is release, otherwise from the path.
				Long projectId = "release".equals(baseEntityName)
						? eob.getEntityBeanObject("project").getId()
						: apiRequest.navigationInfo.getEntityIdInPath(baseEntityName);
				if (!ProjectPermissionUtil.getInstance()
						.isUserPermittedTo("EditProject", projectId, null, null)) {
					return result;
				}
			}
		}
		result = super.isAuthorized(info, definedRoles, eob, apiRequest);
		return result;
	}

	@Override
	public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship,
			ListInfo listInfo) throws Exception {
		// The parent entity decides which side is "base"; for GET on changes/7/releases the base
		// is change and the associated entity is release.
		String baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
		Field baseEntityField = this.getBaseEntityField(baseEntityName);
		Field associatedEntityField = this.getAssociatedEntityField(baseEntityName);
		// Restrictions are added before super.convertToJSONArray runs the query, so rows the user
		// may not see are never fetched.
		setCriteria(query, associatedEntityField.getRefEntity());

		JSONArray associations = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
		for (int i = 0; i < associations.length(); i++) {
			// Each row holds the associated entity as an object with its id; that object is
			// replaced with a bean reloaded by id and trimmed to the keys in REQUIRED_FIELDS.
			Long associatedEntityId = associations.getJSONObject(i).getJSONObject(associatedEntityField.getName())
					.getLong("id");
			EntityBeanObject associatedEntityBean = filterRequriedFields(associatedEntityField.getRefEntityName(),
					associatedEntityId);
			associations.getJSONObject(i).put(associatedEntityField.getName(), associatedEntityBean);
			// The base entity key is dropped because the caller already named that entity in the
			// request path.
			associations.getJSONObject(i).remove(baseEntityField.getName());
		}
		return associations;
	}

	/**
	 * Loads the full bean for the entity and then removes every key that is not listed in
	 * REQUIRED_FIELDS for that entity name.
	 */
	private EntityBeanObject filterRequriedFields(String entityName, Long id) throws Exception {
		EntityBeanObject associatedEntityBean = SDPAPIUtil.getEntityBeanObject(entityName, id);
		List<String> requiredFields = REQUIRED_FIELDS.get(entityName);
		for (String key : associatedEntityBean.toMap().keySet()) {
			if (!requiredFields.contains(key)) {
				associatedEntityBean.remove(key);
			}
		}
		return associatedEntityBean;
	}

	/**
	 * Returns the first relationship field whose referenced entity is baseEntity, or null when
	 * none matches.
	 */
	protected Field getBaseEntityField(String baseEntity) {
		for (Field field : EntityFields.getFields(relationship)) {
			if (baseEntity.equals(field.getRefEntityName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the first relationship field that does not reference baseEntity; for a
	 * release–change link with baseEntity "change" this is the release field.
	 */
	protected Field getAssociatedEntityField(String baseEntity) {
		for (Field field : EntityFields.getFields(relationship)) {
			if (!baseEntity.equals(field.getRefEntityName())) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * Each restriction is ANDed onto whatever criteria the query already has; if there was none,
	 * the restriction becomes the whole criteria.
	 */
	private void setCriteria(SelectQuery query, Entity associatedEntity) throws Exception {
		Criteria origCrit = query.getCriteria();
		if (associatedEntity.getName().equals("release")) {
			// Compares ReleaseDetails.DELETEDTIME with null so that trashed releases are left out
			// of the list.
			Criteria crit = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"),
					null, 0);
			origCrit = origCrit == null ? crit : origCrit.and(crit);
		}

		if (associatedEntity.getName().equals("change")) {
			Criteria crit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
			origCrit = origCrit == null ? crit : origCrit.and(crit);
		}
		
		if(associatedEntity.getName().equals("project")) {
			Criteria crit = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
			origCrit = origCrit == null ? crit : origCrit.and(crit);
		}

		query.setCriteria(origCrit);

		// Scoping rules for releases are applied only when releases are listed from a change.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if ("change".equals(apiRequest.navigationInfo.getParentEntity().getName())) {
			ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, apiRequest.userId);
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The superclass builds the DataObject first; validation and the uniqueness check can then
		// throw before anything is saved, and the uniqueness check may also delete stale links to
		// trashed releases.
		DataObject dobj = super.convertToDO(apiRequest);
		validateAssociation(apiRequest);
		checkAssociationUniqueness(apiRequest);

		// Copy Down Times from Change to Release
		if ("release_change_association".equals(relationship.getName())) {
			String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
			// From the release side, down times are always copied; from the change side, only
			// while the release has not passed planning and the workflow allows it.
			if ("release".equalsIgnoreCase(parentEntity)) {
				ReleaseUtil.getInstance().copyChangeDownTimesToRelease(dobj);
			} else if ("change".equalsIgnoreCase(parentEntity)) {
				EntityBeanObject releaseBean = apiRequest.inputData.getCurrentBeanObject();
				Boolean isPlanningCrossedInRelease = ReleaseUtil.getInstance().isStageCrossed(
						(EntityBeanObject) releaseBean.get("release"),
						ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName());
				// Defaults to true, so a release with no workflow, or with no workflow-driven
				// stages, still gets the down times.
				Boolean hasPlanningAndDeployment = Boolean.TRUE;
				Object workflowBean = ReleaseUtil.getInstance().checkAndFillReleaseSubEntitiesInBean(releaseBean,
						"workflow");
				// JSONObject.NULL here means the release has no workflow, so the stage check is
				// skipped.
				if (!workflowBean.equals(JSONObject.NULL)) {
					EntityBeanObject workflow = (EntityBeanObject) workflowBean;
					releaseBean.put("workflow", workflow);
					if (ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean)) {
						JSONArray participatingStages = WorkflowUtil
								.getInstance("release")
								.getParticipatingStages(releaseBean);
						// Becomes true when at least one of planning or deployment is among the
						// participating stages; having only one of them is enough.
						hasPlanningAndDeployment = IntStream.range(0, participatingStages.length())
								.mapToObj(participatingStages::getJSONObject)
								.map(jsonObject -> jsonObject.getString("internal_name"))
								.anyMatch(internalName -> "planning"
										.equals(internalName)
										|| "deployment".equals(internalName));
					}
				}
				if (!isPlanningCrossedInRelease && hasPlanningAndDeployment) {
					ReleaseUtil.getInstance().copyChangeDownTimesToRelease(dobj);
				}
			}
		}
		return dobj;
	}

	private void validateAssociation(APIRequest apiRequest) throws Exception {

		if ("release_change_association".equals(relationship.getName())) {

			// Finds the relationship field that references change, which carries the change id in
			// the input bean.
			Field associatedEntityField = this.getBaseEntityField("change");
			Long changeId = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject(associatedEntityField).getId();
			// A change can be linked only if its Release stage participates in its workflow;
			// otherwise a 4001 error names the change as CH-<id> and the stage display name.
			if (!ChangeWorkflowUtil.getInstance().isStageParticipating(changeId,
					"Release")) {
				ChangeAdminUtil.getInstance().getStageDisplayName(ChangeAdminUtil.getInstance().getStageId("Release"));
				throw new SDPAPIException(
						"change.association.nostage.errormessage",
						new Object[] { SDPAPIUtil.getI18NString("sdp.common.change"),
								"CH", changeId.toString(),
								ChangeAdminUtil.getInstance().getStageDisplayName(
										ChangeAdminUtil.getInstance()
												.getStageId("Release")) },
						4001, Arrays.asList(new String[] { "changes", "CH-" + changeId.toString() }));
			}
			// Closed changes are rejected with 4001 on the changes field.
			if (ChangeODAPIUtil.getInstance().isChangeClosed(changeId)) {

				throw new SDPAPIException("release.validation.changes.change_closed", 4001,
						Arrays.asList(new String[] { "changes" }));
			}
			// Site-restricted technicians may link only changes they are associated with.
			if (HdServiceDeskUtil.getInstance().isTechnician()
					&& HdServiceDeskUtil.getInstance().doesUserHaveSiteRestriction() && !AccessTheChange.getInstance()
					.isUserAssociatedToChange(changeId, apiRequest.userId)) {
				throw new SDPAPIException("release.validation.changes.improper_site", 4001,
						Arrays.asList(new String[] { "changes" }));
			}

		}
		// When releases are added from the other side, the target release must be neither trashed
		// nor closed or completed.
		if ("releases".equalsIgnoreCase(apiRequest.navigationInfo.getRefField().getName())) {
			EntityBeanObject releaseBean = apiRequest.inputData.getCurrentBeanObject()
					.getEntityBeanObject("release");

			if (ReleaseUtil.getInstance().isTrashed(releaseBean)
					|| ReleaseUtil.getInstance().isClosed_Completed(releaseBean)) {
				throw new SDPAPIException(4001, Arrays.asList(new String[] { "release" }));
			}
		}

	}

	/**
	 * Applies only to relationships listed in ReleaseConstants.RELEASE_ASSOCIATION, which maps the
	 * relationship name to the linked entity's name.
	 */
	private void checkAssociationUniqueness(APIRequest apiRequest) throws Exception {
		String associatedEntityName = null;
		Field associatedEntityField = null;
		Long associatedEntityId = null;
		Field releaseField = this.getBaseEntityField("release");

		if (ReleaseConstants.RELEASE_ASSOCIATION.containsKey(relationship.getName())) {
			associatedEntityName = ReleaseConstants.RELEASE_ASSOCIATION.get(relationship.getName());
			associatedEntityField = this.getBaseEntityField(associatedEntityName);
			associatedEntityId = apiRequest.inputData.getCurrentBeanObject()
					.getEntityBeanObject(associatedEntityField).getId();
		}

		if (associatedEntityField != null && associatedEntityId != null) {
			// Reads every existing association row for the same linked entity, joined to
			// ReleaseDetails to get each release's DELETEDTIME.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(relationship.getTableName()));
			sql.addJoin(new Join(relationship.getTableName(), "ReleaseDetails",
					new String[] { releaseField.getColumnName() }, new String[] { "RELEASEID" },
					1));

			sql.setCriteria(new Criteria(
					Column.getColumn(relationship.getTableName(), associatedEntityField.getColumnName()), associatedEntityId,
					0));

			List<Column> selectCols = new ArrayList<>();
			selectCols.add(Column.getColumn(relationship.getTableName(), releaseField.getColumnName()));
			selectCols.add(Column.getColumn("ReleaseDetails", "DELETEDTIME"));

			sql.addSelectColumns(selectCols);

			// Values in each result row are read by their position in selectCols, so the indexOf
			// lookups below must use the same columns that were added there.
			List<Object[]> resultObjects = DButilities.getInstance().executeAndGetValueFromDB(sql, false);
			for (Object[] resultObject : resultObjects) {
				// A null DELETEDTIME means the entity is already linked to a live release, which
				// ends the add with a 4008 error.
				if (resultObject[selectCols
						.indexOf(Column.getColumn("ReleaseDetails", "DELETEDTIME"))] == null) {
					throw new SDPAPIException(
							"release.validation.release_associated",
							new Object[] { ApiInterfaceUtil.getApiInterfaceImpl()
									.getI18nMsg("common." + associatedEntityName) },
							4008, new ArrayList());
				} else {
					// Association with a trashed release is removed so the new one can be added
					Long releaseId = (Long) resultObject[selectCols.indexOf(
							Column.getColumn(relationship.getTableName(), releaseField.getColumnName()))];
					JSONObject inputData = new JSONObject();
					inputData.put(associatedEntityName, new JSONObject().put("id", associatedEntityId));
					inputData.put("release", new JSONObject().put("id", releaseId));
					// For release 5 and a change link, the path is the release entity's path
					// followed by /5/changes.
					String reqPath = releaseField.getRefEntity().getPath() + "/" + releaseId + "/"
							+ associatedEntityName + "s";
					HashMap<String, Boolean> transientValue = new HashMap<>();
					// This flag reaches appendAssociationHistory on the delete, which then records
					// history.from_trashed_association as the description.
					transientValue.put("fromTrashedAssociation", Boolean.TRUE);
					APIRequest result = SDPAPIUtil.invokeConvenienceOperation(relationship.getName(), null, reqPath,
							EntityOperation.DELETE, inputData, ServiceDeskUtil.getInstance().getSystemUser(), null,
							null, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false),
							Boolean.valueOf(false), transientValue,Boolean.FALSE);
					// A failed delete is only logged; the new association is still added.
					if (!MessageType.SUCCESS.equals(result.er.getFinalStatus())) {
						LOGGER.log(Level.SEVERE, "Exception while deleting association with trashed release");
					}
				}
			}
		}

	}

	protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO)
			throws Exception {
		// The parent entity and its id come from the navigation path; the other side's id comes
		// from the request bean.
		String baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
		Long baseEntityId = apiRequest.navigationInfo.getParentId();
		Field baseEntityField = this.getBaseEntityField(baseEntityName);
		EntityOperation operation = apiRequest.operation;

		EntityBeanObject associationBean = apiRequest.inputData.getCurrentBeanObject();
		Field associatedEntityField = this.getAssociatedEntityField(baseEntityName);
		Long associatedEntityId = associationBean.getEntityBeanObject(associatedEntityField).getId();

		// The history operation name is the relationship name plus the lowercased operation, for
		// example release_change_association_delete.
		String historyOperationName = relationship.getName() + "_" + operation.toString().toLowerCase();

		// History is always recorded against the release
		if (!baseEntityName.equals("release")) {
			Field temp = associatedEntityField;
			associatedEntityField = baseEntityField;
			baseEntityField = temp;
			Long tempId = baseEntityId;
			baseEntityId = associatedEntityId;
			associatedEntityId = tempId;
		}

		String historyDesc = null;
		if (Boolean.TRUE.equals(apiRequest.getTransientValue("fromTrashedAssociation"))) {
			historyDesc = "history.from_trashed_association";
		}

		ReleaseUtil.getInstance().addReleaseHistoryForChildOperation(baseEntityId, relationship, historyOperationName,
				associationBean, Arrays.asList(new String[] { associatedEntityField.getName() }), historyDesc);
		// Besides the release history, the other side gets its own entry: change history for
		// change links, project history for project links.
		if ("release_change_association".equals(relationship.getName())) {
			addToChangeHistory(historyOperationName, associatedEntityId, baseEntityId, apiRequest.userId);
		} else if ("release_project_association".equals(relationship.getName())) {
			addToProjectHistory(historyOperationName, associatedEntityId, baseEntityId, apiRequest);
		}

	}

	/**
	 * Writes one change history row and one diff row, from empty to the release id, and saves both
	 * in a single DataObject.
	 */
	public void addToChangeHistory(String operation, Long changeId, Long releaseId, Long userId) throws Exception {
		ProblemAndChangeUtil problemChangeUtil = ProblemAndChangeUtil.getInstance();

		DataObject dob = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = problemChangeUtil.createHistoryRow(changeId, userId, operation, "Change");
		dob.addRow(historyRow);
		// The diff row points to the history row through its HISTORYID, so the history row must be
		// created first.
		Row historyDiffRow = problemChangeUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),
				"RELEASEID", "", releaseId.toString(), "Change");
		dob.addRow(historyDiffRow);
		ResourcesUtil.getInstance().add(dob);
	}
	
	/**
	 * Records two project history diffs, the release id and its title; the title is read with
	 * getReleaseDetails.
	 */
	private void addToProjectHistory(String historyOperationName, Long projectId, Long releaseId, APIRequest apiRequest) throws Exception{
		List<FieldDiff> historyDiffValues = new ArrayList<>();
		historyDiffValues.add(new FieldDiff("Releaseid", null, releaseId));
		JSONObject releaseDetails = ReleaseUtil.getInstance().getReleaseDetails(releaseId);
		String releaseTitle = releaseDetails.getString("title");
		historyDiffValues.add(new FieldDiff("ReleaseTitle", null, releaseTitle));
		JSONObject additionalInfo = new JSONObject();
		additionalInfo.put("PROJECTID", projectId);
		String historyTable = "ProjectHistory";
		String historyDiffTable = "ProjectHistoryDiff";
		ProjectAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues, historyOperationName,
				additionalInfo, historyTable, historyDiffTable);
	}

	/**
	 * Each list holds the JSON keys kept for a linked entity when associations are listed; all
	 * other keys are removed by filterRequriedFields.
	 */
	private static final List<String> RELEASE_REQUIRED_FIELDS = new ArrayList<>();
	private static final List<String> CHANGE_REQUIRED_FIELDS;
	private static final List<String> PROJECT_REQUIRED_FIELDS;
	/**
	 * Maps an entity name to its list of kept keys; an entity name missing from this map gives no
	 * list.
	 */
	private static final HashMap<String, List> REQUIRED_FIELDS;

	static {
		RELEASE_REQUIRED_FIELDS.add("id");
		RELEASE_REQUIRED_FIELDS.add("title");
		RELEASE_REQUIRED_FIELDS.add("release_type");
		RELEASE_REQUIRED_FIELDS.add("stage");
		RELEASE_REQUIRED_FIELDS.add("status");
		RELEASE_REQUIRED_FIELDS.add("priority");
		RELEASE_REQUIRED_FIELDS.add("release_engineer");
		RELEASE_REQUIRED_FIELDS.add("scheduled_start_time");
		RELEASE_REQUIRED_FIELDS.add("scheduled_end_time");
		RELEASE_REQUIRED_FIELDS.add("created_time");
		RELEASE_REQUIRED_FIELDS.add("emergency");
	}

	static {
		CHANGE_REQUIRED_FIELDS = new ArrayList<>();
		CHANGE_REQUIRED_FIELDS.add("id");
		CHANGE_REQUIRED_FIELDS.add("title");
		CHANGE_REQUIRED_FIELDS.add("change_owner");
		CHANGE_REQUIRED_FIELDS.add("stage");
		CHANGE_REQUIRED_FIELDS.add("status");
		CHANGE_REQUIRED_FIELDS.add("scheduled_start_time");
		CHANGE_REQUIRED_FIELDS.add("scheduled_end_time");
	}
	
	static {
		PROJECT_REQUIRED_FIELDS = new ArrayList<>();
		PROJECT_REQUIRED_FIELDS.add("id");
		PROJECT_REQUIRED_FIELDS.add("title");
		PROJECT_REQUIRED_FIELDS.add("priority");
		PROJECT_REQUIRED_FIELDS.add("status");
		PROJECT_REQUIRED_FIELDS.add("owner");
		PROJECT_REQUIRED_FIELDS.add("scheduled_start_time");
		PROJECT_REQUIRED_FIELDS.add("scheduled_end_time");
	}

	static {
		// Declared after the static blocks that assign the change and project lists, so those
		// final fields are already set when they are put here.
		REQUIRED_FIELDS = new HashMap<>();
		REQUIRED_FIELDS.put("release", RELEASE_REQUIRED_FIELDS);
		REQUIRED_FIELDS.put("change", CHANGE_REQUIRED_FIELDS);
		REQUIRED_FIELDS.put("project", PROJECT_REQUIRED_FIELDS);
	}

}
