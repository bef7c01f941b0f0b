package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The statements and connectors of a workflow. Their attributes (a statement's stage_id, statuses, ...; a
 * connector's ports) are key/value rows of an attribute table, read and written with the record through
 * WorkflowUtil. A connector names its statements by id or by their key within the workflow.
 */
public class WorkflowPartHandler extends DefaultEntityHandler {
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

	/** A single record gets its attributes here; the rows of a list get theirs in one read (handleGetList). */
	@Override
	protected EntityBeanObject rowToBean(Row row, ListInfo listInfo, NavigationInfo navInfo, DataObject read) throws Exception {
		EntityBeanObject bean = super.rowToBean(row, listInfo, navInfo, read);
		if (listInfo == null) {
			WorkflowUtil.addAttributesToJSON(bean, APIContext.getAPIRequest(), null, entity, attributeTable, parentIdColumn, "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
		}
		return bean;
	}

	@Override
	protected APIResult handleGetList(APIRequest apiRequest) throws Exception {
		APIResult result = super.handleGetList(apiRequest);
		if (apiRequest.getTransientValue("SkipStatementAttributes") == null) {
			JSONArray list = new JSONArray(Arrays.asList((JSONObject[]) apiRequest.er.getData()));
			WorkflowUtil.addAttributesToJSONArray(list, apiRequest, apiRequest.inputData.listInfoObj, entity, attributeTable, parentIdColumn, "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
		}
		return result;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		fillStatementIds(apiRequest);
		DataObject dobj = super.convertToDO(apiRequest);
		WorkflowUtil.addAttributesToDO(dobj, apiRequest, getAttributeFields(), entity, attributeTable, parentIdColumn, "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		fillStatementIds(apiRequest);
		super.updateDOForEdit(apiRequest, dobj);
		WorkflowUtil.addAttributesToDOForEdit(dobj, apiRequest, getAttributeFields(), entity, attributeTable, parentIdColumn, "ATTRIBUTEID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
	}

	/** A statement goes with the connectors from and to it, so that none is left pointing at nothing. */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn(attributeTable, parentIdColumn), entityJSON.getId(), QueryConstants.EQUAL));
		if (statement) {
			Criteria ends = new Criteria(Column.getColumn("Statement_Connector", "SOURCE_STATEMENTID"), entityJSON.getId(), QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("Statement_Connector", "TARGET_STATEMENTID"), entityJSON.getId(), QueryConstants.EQUAL));
			for (Iterator<Row> it = DataAccess.get("Statement_Connector", ends).getRows("Statement_Connector"); it.hasNext(); ) {
				DataAccess.delete(new Criteria(Column.getColumn("Connector_Attribute", "CONNECTORID"), it.next().get("CONNECTORID"), QueryConstants.EQUAL));
			}
			DataAccess.delete(ends);
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/** A connector's statement given by its key (no id) gets the id of the statement with that key in the connector's workflow. */
	private void fillStatementIds(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		Long workflowId = bean.getReferEntityID("workflow");
		if (workflowId == null && apiRequest.navigationInfo != null) {
			workflowId = apiRequest.navigationInfo.getParentId();
		}
		for (String name : statement ? new String[0] : new String[]{"source_statement", "target_statement"}) {
			Object value = bean.opt(entity.getFieldByName(name));
			if (!(value instanceof JSONObject) || ((JSONObject) value).opt("id") != null || !((JSONObject) value).has("key")) {
				continue;
			}
			Criteria crit = new Criteria(Column.getColumn("Statement", "WORKFLOWID"), workflowId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("Statement", "KEY"), ((JSONObject) value).get("key"), QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get("Statement", crit);
			if (!dobj.containsTable("Statement")) {
				throw new SDPAPIException("sdp.api.value.not.found", new Object[]{name}, 4001, name);
			}
			((JSONObject) value).put("id", dobj.getFirstValue("Statement", "STATEMENTID"));
		}
	}
}
