/*
 * Adapts the default entity handling to requests. Every select query is widened with the
 * additional-field columns, and getEntityDO builds its single-record read on that query. Adds get
 * default status and template before the default add runs and a creation time during conversion.
 * Edits may flag a resolution for linked requests before the default update. handleOperation
 * serves the link listing using linksOf and linkedRequestId and passes every other operation on.
 * Criteria checks use the request workflow validator.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RequestWorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Handler of requests (work orders). Its metainfo describes additional (user-defined) fields with
 * their field group and column, so other request-like entities (scheduled requests) can reuse it.
 */
public class WorkOrderHandler extends DefaultEntityHandler {

	/**
	 * Table of links between requests, read by linksOf, linkedRequestId and the link listing.
	 */
	public static final String LINK_TABLE = "RequestLink";

	public WorkOrderHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
		JSONObject attributes = super.getCustomAttributesForField(f, includeSubFields, apiRequest, parentInfo);
		// Attributes are added only for dynamic fields, and only when the default gave an object.
		if (attributes != null && f.isDynamicField()) {
			attributes.put("udf", true);
			// field_group is added only for a DynamicField that has one, and column only when the
			// field has a column.
			if (f instanceof DynamicField && ((DynamicField) f).getFieldGroup() != null) {
				attributes.put("field_group", ((DynamicField) f).getFieldGroup());
			}
			if (f.getColumnName() != null) {
				attributes.put("column", f.getColumnName());
			}
		}
		return attributes;
	}

	/** A request is read with its additional-field tables joined, so their values come with it. */
	@Override
	public DataObject getEntityDO(Long id, NavigationInfo navInfo) throws Exception {
		// The navigation info is not used: the record is found by its key alone.
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		// Goes through the override below, so the additional-field columns are joined here as
		// well.
		addSelectColumnsToSelectQuery(sq, null);
		sq.setCriteria(getKeyCriteria(id));
		return DataAccess.get(sq);
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		super.addSelectColumnsToSelectQuery(query, input);
		// Every query of this handler, lists included, gets the additional-field columns appended
		// after the default ones.
		RequestUDFUtil.getInstance().appendUDFColumns(query, null);
	}

	/** A new request is Open and on the default template unless its input names others. */
	@Override
	protected APIResult handleAdd(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		// isNull is true both for an absent status and for an explicit null; when no Open status
		// is found, an explicit null is stored.
		if (bean.isNull("status")) {
			Long open = HdServiceDeskUtil.getInstance().getStatusID("Open");
			bean.put("status", open == null ? JSONObject.NULL : new JSONObject().put("id", open));
		}
		if (bean.isNull("template")) {
			Long template = WOTemplateUtil.getInstance().getDefaultTemplateID();
			bean.put("template", template == null ? JSONObject.NULL : new JSONObject().put("id", template));
		}
		// The defaults are put into the bean before the default add, so its validation and
		// conversion see them.
		return super.handleAdd(apiRequest);
	}

	/** The stored row of a new request carries its creation time. */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row row = dobj.getFirstRow(getTableName());
		// A creation time already set on the row is kept.
		if (row.get("CREATEDTIME") == null) {
			row.set("CREATEDTIME", System.currentTimeMillis());
		}
		return dobj;
	}

	/** A resolution given with "add_to_linked_requests" is copied to the linked requests after the update (WorkOrderListener). */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// optJSONObject gives null when resolution is absent or not an object, and optBoolean is
		// false unless the flag is true.
		JSONObject resolution = apiRequest.inputData.getCurrentBeanObject().optJSONObject("resolution");
		if (resolution != null && resolution.optBoolean("add_to_linked_requests")) {
			// The flag is set on the request's transient object before the default update runs.
			WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).setAddResolutionToLinkedRequests(true);
		}
		super.updateDOForEdit(apiRequest, dobj);
	}

	/**
	 * GET /requests/{id}/_link_requests: the request's links (request_link records naming it on either
	 * side), each with the request at the other end as "linked_request".
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String op = apiRequest.convenienceOperationName;
		// Since && binds tighter than ||, only a GET with an entity id and either operation name
		// is handled here; all else goes to the default.
		if (!"link_requests".equals(op) && !"_link_requests".equals(op) || apiRequest.operation != EntityOperation.GET || apiRequest.entityId == null) {
			return super.handleOperation(apiRequest);
		}
		DataObject request = getEntityDO(apiRequest.entityId, apiRequest.navigationInfo);
		if (!exists(request)) {
			// A request that does not exist fails with 4007 on id.
			throw new SDPAPIException(4007, "id");
		}
		// Authorization is checked against the request itself before any link is read.
		checkAuthorization(newAuthInfo(apiRequest, null), convertToJSON(apiRequest, request), apiRequest);
		List<JSONObject> links = new ArrayList<>();
		// Each link naming the request on either side becomes one entry.
		for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get(LINK_TABLE, linksOf(apiRequest.entityId)), LINK_TABLE)) {
			Long other = linkedRequestId(row, apiRequest.entityId);
			// A link without comments gives an explicit null.
			links.add(new JSONObject().put("id", row.get("LINKID")).put("comments", row.get("COMMENTS") == null ? JSONObject.NULL : row.get("COMMENTS"))
					.put("linked_request", getPartialData(other)));
		}
		apiRequest.er = new EntityOrRelationshipResponse("link_requests");
		// With no links the data is an empty array.
		apiRequest.er.setData(links.toArray(new JSONObject[0]));
		return new APIResult(apiRequest.er);
	}

	/** Criteria of the request links that name the request on either side. */
	public static Criteria linksOf(Long requestId) {
		return new Criteria(Column.getColumn(LINK_TABLE, "WORKORDERID"), requestId, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn(LINK_TABLE, "LINKEDWORKORDERID"), requestId, QueryConstants.EQUAL));
	}

	/** The request at the other end of a link that names the request. */
	public static Long linkedRequestId(Row link, Long requestId) {
		// For a link from request 5 to request 9, id 5 gives 9 and id 9 gives 5.
		return (Long) (requestId.equals(link.get("WORKORDERID")) ? link.get("LINKEDWORKORDERID") : link.get("WORKORDERID"));
	}

	/** Criteria over requests are checked by the request workflow criteria validator. */
	@Override
	public RuleValidator getRuleValidatorInstance(Entity moduleEntity, NavigationInfo navigationInfo, EntityBeanObject bean) {
		// The workflow meta details come from the API request held by APIContext, not from the
		// navigation info.
		return new RequestWorkFlowCriteriaValidator(moduleEntity, bean, WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest()));
	}
}
