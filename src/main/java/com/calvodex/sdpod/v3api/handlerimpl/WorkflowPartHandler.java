/*
 * Serves the statement and connector entities of workflows, choosing its attribute table and
 * parent column from the entity name. Authorization and list scoping are delegated to the workflow
 * entity through isAuthorizedOnWorkflow and shownWorkflowIds. Attribute rows are added, updated,
 * searched and deleted alongside the record, and a connector's statements given by key are
 * resolved to ids before each write converts them. Writes follow a fixed order: the workflow
 * check, then statement ids, then the default conversion, then the attribute rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The statements and connectors of a workflow. Their attributes (a statement's stage_id, statuses, ...; a
 * connector's ports) are key/value rows of an attribute table, read and written with the record through
 * WorkflowUtil. A connector names its statements by id or by their key within the workflow. They are reached
 * under their workflow and on their own (/statements, /connectors: the workflow builder's internal calls); a
 * client's call is allowed as a call on their workflow is.
 */
public class WorkflowPartHandler extends DefaultEntityHandler {
	/**
	 * Any entity not named "statement" is handled as a connector.
	 */
	private final boolean statement;
	private final String attributeTable;
	private final String parentIdColumn;

	public WorkflowPartHandler(Entity entity) {
		super(entity);
		statement = "statement".equals(entity.getName());
		attributeTable = statement ? "Statement_Attribute" : "Connector_Attribute";
		parentIdColumn = statement ? "STATEMENTID" : "CONNECTORID";
	}

	private List<Field> getAttributeFields() {
		return statement ? WorkflowUtil.getStatementAttributeFields() : WorkflowUtil.getConnectorAttributeFields();
	}

	/** A client's call on a statement or connector asks the check of its workflow (under the path or stored with it). */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Calls not from a client keep the default check.
		if (!apiRequest.requestPolicy.fromClient) {
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		NavigationInfo nav = apiRequest.navigationInfo;
		Entity workflowEntity = Entity.getByName("workflow");
		// under another record (a connector's allowed statements) that record's workflow is checked by isChildEntityOperationAuthorized
		EntityBeanObject record = info.oldBean != null ? info.oldBean : eob;
		// A workflow parent in the path wins; otherwise the record's workflow is used, and with
		// none the call is checked on workflows as a whole.
		Long workflowId = nav != null && nav.getParentEntity() == workflowEntity ? nav.getParentId() : record == null ? null : record.getReferEntityID("workflow");
		return isAuthorizedOnWorkflow(info, workflowId, apiRequest);
	}

	/**
	 * A client's read under a statement or connector (its allowed values) is checked as its own read is: on its workflow;
	 * a new one's form (no record) as a new one is: on the workflow in the path, else on workflows as a whole.
	 */
	@Override
	public boolean isChildEntityOperationAuthorized(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		NavigationInfo nav = apiRequest.navigationInfo;
		// Calls not from a client are allowed outright; otherwise the parent record's workflow is
		// used, else the workflow id in the path.
		return !apiRequest.requestPolicy.fromClient || isAuthorizedOnWorkflow(info, nav.getParentBean() != null ? nav.getParentBean().getReferEntityID("workflow") : nav.getEntityIdInPath("workflow"), apiRequest);
	}

	/** Whether the call is allowed as the same call on the workflow (none: on workflows as a whole) is. */
	static boolean isAuthorizedOnWorkflow(AuthInfo info, Long workflowId, APIRequest apiRequest) throws Exception {
		Entity workflowEntity = Entity.getByName("workflow");
		// A null id skips this lookup and is checked on workflows as a whole.
		if (workflowId != null && !WorkflowUtil.getWorkflowBaseDetailsFromCache().containsKey(workflowId)) {
			// an unknown workflow is refused as other unknown references are
			throw new SDPAPIException("sdp.api.value.not.found", new Object[]{"workflow"}, 4001, "workflow");
		}
		EntityBeanObject workflow = workflowId == null ? null : EntityBeanUtil.getTempObject(workflowEntity, workflowId);
		// The roles checked are the workflow entity's roles for this operation's name, and the
		// workflow handler decides.
		JSONArray workflowRoles = workflowEntity.getRoles() == null ? null : workflowEntity.getRoles().optJSONArray(apiRequest.operation.name());
		return workflowEntity.getHandlerInstance().isAuthorized(info, workflowRoles, workflow, apiRequest);
	}

	/** The ids of the workflows the workflow list shows the caller. */
	static DerivedColumn shownWorkflowIds(APIRequest apiRequest) throws Exception {
		SelectQuery workflows = new SelectQueryImpl(Table.getTable("Workflow"));
		workflows.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWID"));
		((PreDefaultEntityHandler) Entity.getByName("workflow").getHandlerInstance()).applyScopingRulesForSelectQuery(workflows, apiRequest);
		return new DerivedColumn("WORKFLOWID", workflows);
	}

	/** A client's list on its own (or a part's allowed statements) holds the records of the workflows the workflow list shows (of the workflow in the path). */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// No scoping for calls with no request, calls not from a client, or calls directly under a
		// workflow, since that workflow's check already covers them.
		if (apiRequest == null || !apiRequest.requestPolicy.fromClient || apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() == Entity.getByName("workflow")) {
			return;
		}
		Long pathWorkflowId = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getEntityIdInPath("workflow");
		// A workflow elsewhere in the path gives an equality, as for a connector's allowed
		// statements under workflow 12; otherwise an IN over the shown workflow ids.
		Criteria crit = pathWorkflowId != null ? new Criteria(Column.getColumn(getTableName(), "WORKFLOWID"), pathWorkflowId, QueryConstants.EQUAL)
				: new Criteria(Column.getColumn(getTableName(), "WORKFLOWID"), shownWorkflowIds(apiRequest), QueryConstants.IN);
		// The scope is ANDed onto any criteria already on the query.
		query.setCriteria(query.getCriteria() == null ? crit : query.getCriteria().and(crit));
	}

	/** An attribute (a connector's source_port ...) is searched on the attribute rows: the records with a matching row. */
	@Override
	protected Criteria criteriaForPath(String path, Object value, int comparator) throws Exception {
		if (getAttributeFields().stream().noneMatch(f -> f.getName().equals(path))) {
			return super.criteriaForPath(path, value, comparator);
		}
		// attribute values are stored as text
		Object text = value instanceof JSONArray ? ((JSONArray) value).toList().stream().map(String::valueOf).toArray() : String.valueOf(value);
		Criteria crit = new Criteria(Column.getColumn(attributeTable, "ATTRIBUTE_KEY"), path, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(attributeTable, "ATTRIBUTE_VALUE"), text, comparator));
		List<Object> ids = new ArrayList<>();
		// Collects the parent ids of matching attribute rows; with no match the IN list is empty.
		DataObject rows = DataAccess.get(attributeTable, crit);
		if (rows.containsTable(attributeTable)) {
			for (Iterator<Row> it = rows.getRows(attributeTable); it.hasNext(); ) {
				ids.add(it.next().get(parentIdColumn));
			}
		}
		return new Criteria(Column.getColumn(getTableName(), getKeyColumn()), ids.toArray(), QueryConstants.IN);
	}

	/** A single record gets its attributes here; the rows of a list get theirs in one read (handleGetList). */
	@Override
	protected EntityBeanObject rowToBean(Row row, ListInfo listInfo, NavigationInfo navInfo, DataObject read) throws Exception {
		EntityBeanObject bean = super.rowToBean(row, listInfo, navInfo, read);
		// A null listInfo marks a single read; list rows are skipped so that each row does not
		// cost its own read.
		if (listInfo == null) {
			WorkflowUtil.addAttributesToJSON(bean, APIContext.getAPIRequest(), null, entity, attributeTable, parentIdColumn, "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
		}
		return bean;
	}

	@Override
	protected APIResult handleGetList(APIRequest apiRequest) throws Exception {
		APIResult result = super.handleGetList(apiRequest);
		// Setting the SkipStatementAttributes transient value leaves the list without attributes.
		if (apiRequest.getTransientValue("SkipStatementAttributes") == null) {
			// new JSONArray keeps the same JSONObject instances, so attributes added through it
			// appear in the response data.
			JSONArray list = new JSONArray(Arrays.asList((JSONObject[]) apiRequest.er.getData()));
			WorkflowUtil.addAttributesToJSONArray(list, apiRequest, apiRequest.inputData.listInfoObj, entity, attributeTable, parentIdColumn, "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
		}
		return result;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		checkWorkflow(apiRequest);
		// Statement ids are filled before the default conversion so that the converted references
		// carry ids.
		fillStatementIds(apiRequest);
		DataObject dobj = super.convertToDO(apiRequest);
		// Attribute rows go into the same DataObject, so they are stored with the record.
		WorkflowUtil.addAttributesToDO(dobj, apiRequest, getAttributeFields(), entity, attributeTable, parentIdColumn, "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Edits do not repeat the workflow check; only keys are resolved to ids before the default
		// update.
		fillStatementIds(apiRequest);
		super.updateDOForEdit(apiRequest, dobj);
		// Existing attribute rows are matched by ATTRIBUTEID.
		WorkflowUtil.addAttributesToDOForEdit(dobj, apiRequest, getAttributeFields(), entity, attributeTable, parentIdColumn, "ATTRIBUTEID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
	}

	/** A statement goes with the connectors from and to it, so that none is left pointing at nothing. */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// The record's attribute rows are deleted before the record itself.
		DataAccess.delete(new Criteria(Column.getColumn(attributeTable, parentIdColumn), entityJSON.getId(), QueryConstants.EQUAL));
		if (statement) {
			Criteria ends = new Criteria(Column.getColumn("Statement_Connector", "SOURCE_STATEMENTID"), entityJSON.getId(), QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("Statement_Connector", "TARGET_STATEMENTID"), entityJSON.getId(), QueryConstants.EQUAL));
			// Each connector at either end first loses its attribute rows; the connectors are then
			// deleted by the same criteria, and the default delete removes the statement last.
			for (Iterator<Row> it = DataAccess.get("Statement_Connector", ends).getRows("Statement_Connector"); it.hasNext(); ) {
				DataAccess.delete(new Criteria(Column.getColumn("Connector_Attribute", "CONNECTORID"), it.next().get("CONNECTORID"), QueryConstants.EQUAL));
			}
			DataAccess.delete(ends);
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/** The workflow of the record being written: the one given, else the one under which it is written. */
	private static Long getWorkflowId(APIRequest apiRequest) {
		// A workflow named in the input wins over the parent id of the path.
		Long workflowId = apiRequest.inputData.getCurrentBeanObject().getReferEntityID("workflow");
		if (workflowId == null && apiRequest.navigationInfo != null) {
			workflowId = apiRequest.navigationInfo.getParentId();
		}
		return workflowId;
	}

	/**
	 * A new statement or connector needs a workflow (4012); a connector one whose module a WorkflowUtil handles (4001 on
	 * workflow otherwise), as a workflow is shown with its connectors' ports mapped by that module's WorkflowUtil.
	 */
	private void checkWorkflow(APIRequest apiRequest) throws Exception {
		Long workflowId = getWorkflowId(apiRequest);
		if (workflowId == null) {
			throw new SDPAPIException("api.validation.mandatory", 4012, List.of("workflow"));
		}
		EntityBeanObject workflow = WorkflowUtil.getWorkflowBaseDetailsFromCache().get(workflowId);
		// A statement needs only a workflow id; a connector's workflow must also be in the cache
		// and have a module with a WorkflowUtil.
		if (!statement && (workflow == null || WorkflowUtil.getInstance(workflow.getJSONObject("module").getString("name")) == null)) {
			throw new SDPAPIException("sdp.api.value.not.allowed", new Object[]{workflowId}, 4001, "workflow");
		}
	}

	/** A connector's statement given by its key (no id) gets the id of the statement with that key in the connector's workflow. */
	private void fillStatementIds(APIRequest apiRequest) throws Exception {
		if (statement) {
			return;
		}
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		Long workflowId = getWorkflowId(apiRequest);
		for (String name : new String[]{"source_statement", "target_statement"}) {
			Object value = bean.opt(entity.getFieldByName(name));
			// Only an object that has a key and no id is resolved; ids, other values and absent
			// fields are left as given.
			if (!(value instanceof JSONObject) || ((JSONObject) value).opt("id") != null || !((JSONObject) value).has("key")) {
				continue;
			}
			// The lookup is limited to the connector's workflow, so the same key in another
			// workflow never matches.
			Criteria crit = new Criteria(Column.getColumn("Statement", "WORKFLOWID"), workflowId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("Statement", "KEY"), ((JSONObject) value).get("key"), QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get("Statement", crit);
			if (!dobj.containsTable("Statement")) {
				// An unknown key fails with 4001 on that field's name.
				throw new SDPAPIException("sdp.api.value.not.found", new Object[]{name}, 4001, name);
			}
			((JSONObject) value).put("id", dobj.getFirstValue("Statement", "STATEMENTID"));
		}
	}

	/** A workflow part's reference (its workflow, a statement) offers what the list shows, as the part's write is checked on it. */
	@Override
	protected boolean referencesOfferTheList() {
		return true;
	}
}
