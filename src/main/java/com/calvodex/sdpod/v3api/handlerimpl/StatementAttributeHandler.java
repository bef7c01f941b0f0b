/*
 * Ties client access to statement attributes to the workflow of their statement. Calls not from a
 * client use the default rules. For a client call, each record's workflow is found by reading its
 * Statement row and the check is passed to WorkflowPartHandler. Lists are limited to attributes
 * whose statement belongs to a workflow that the workflow list shows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

/**
 * The attribute rows of workflow statements (/statement_attributes, the workflow builder's internal calls). A
 * client's call is allowed as the same call on the statement's workflow is, and a client's list holds the
 * attributes of the workflows the workflow list shows, as for the statements themselves.
 */
public class StatementAttributeHandler extends DefaultEntityHandler {

	public StatementAttributeHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (!apiRequest.requestPolicy.fromClient) {
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		// The stored bean is checked first, so an edit is judged on the statement the attribute
		// had.
		Long workflowId = workflowOf(info.oldBean != null ? info.oldBean : eob);
		if (!WorkflowPartHandler.isAuthorizedOnWorkflow(info, workflowId, apiRequest)) {
			return false;
		}
		// Creates, deletes, and edits that do not name a statement need only the first check.
		if (info.oldBean == null || eob == null || eob.getReferEntityID("statement") == null) {
			return true;
		}
		// An attribute moved to another statement is also checked on that statement's workflow.
		Long targetWorkflowId = workflowOf(eob);
		// Here && binds before ||. Staying in the same workflow passes at once; otherwise the new
		// statement's workflow must also allow the call.
		return targetWorkflowId != null && targetWorkflowId.equals(workflowId) || WorkflowPartHandler.isAuthorizedOnWorkflow(info, targetWorkflowId, apiRequest);
	}

	/** A client's read under an attribute (its allowed values) is checked as its own read is: on its statement's workflow. */
	@Override
	public boolean isChildEntityOperationAuthorized(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The parent bean in the path is the attribute, so its statement's workflow decides;
		// non-client calls pass.
		return !apiRequest.requestPolicy.fromClient || WorkflowPartHandler.isAuthorizedOnWorkflow(info, workflowOf(apiRequest.navigationInfo.getParentBean()), apiRequest);
	}

	/**
	 * Returns null when the record, its statement reference or the Statement row is missing.
	 */
	private static Long workflowOf(EntityBeanObject record) throws Exception {
		Long statementId = record == null ? null : record.getReferEntityID("statement");
		Row statement = statementId == null ? null : DataAccessUtil.getInstance().getFirstRow("Statement", DataAccessUtil.eq("Statement", "STATEMENTID", statementId));
		return statement == null ? null : (Long) statement.get("WORKFLOWID");
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		if (apiRequest == null || !apiRequest.requestPolicy.fromClient) {
			return;
		}
		SelectQuery statements = new SelectQueryImpl(Table.getTable("Statement"));
		statements.addSelectColumn(Column.getColumn("Statement", "STATEMENTID"));
		// This builds a subquery of the statement ids in the shown workflows. Attributes are kept
		// only when their STATEMENTID is among them, and any existing criteria is kept by ANDing.
		statements.setCriteria(new Criteria(Column.getColumn("Statement", "WORKFLOWID"), WorkflowPartHandler.shownWorkflowIds(apiRequest), QueryConstants.IN));
		Criteria crit = new Criteria(Column.getColumn(getTableName(), "STATEMENTID"), new DerivedColumn("STATEMENTID", statements), QueryConstants.IN);
		query.setCriteria(query.getCriteria() == null ? crit : query.getCriteria().and(crit));
	}

	/** A workflow part's reference (its workflow, a statement) offers what the list shows, as the part's write is checked on it. */
	@Override
	protected boolean referencesOfferTheList() {
		return true;
	}
}
