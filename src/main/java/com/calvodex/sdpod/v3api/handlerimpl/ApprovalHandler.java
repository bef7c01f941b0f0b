package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of approvals (ApprovalDetails). An approval under an approval level
 * (/changes/{id}/approval_levels/{id}/approvals) is written with its level: it needs the roles the level
 * needs, and it belongs to the level's record (MODULE, ENTITYID), where the approval readers look for
 * the approvers of a record.
 */
public class ApprovalHandler extends DefaultEntityHandler {

	public ApprovalHandler(Entity entity) {
		super(entity);
	}

	private boolean isUnderLevel(NavigationInfo nav) {
		return nav != null && nav.getGrandParentInfo() != null && nav.getParentEntity().getName().equals(entity.getParentEntityName());
	}

	@Override
	protected JSONArray getDefinedRoles(APIRequest apiRequest) {
		NavigationInfo nav = apiRequest.navigationInfo;
		if (!isUnderLevel(nav)) {
			return super.getDefinedRoles(apiRequest);
		}
		JSONObject levelRoles = nav.getParentEntity().getRoles();
		return levelRoles == null ? null : levelRoles.optJSONArray(apiRequest.operation.name());
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		NavigationInfo nav = apiRequest.navigationInfo;
		if (isUnderLevel(nav)) {
			Row row = dobj.getFirstRow(getTableName());
			row.set(entity.getFieldByName("module").getColumnName(), nav.getGrandParentInfo().getParentEntity().getName());
			row.set(entity.getFieldByName("entity_id").getColumnName(), nav.getGrandParentInfo().getParentId());
		}
		return dobj;
	}
}
