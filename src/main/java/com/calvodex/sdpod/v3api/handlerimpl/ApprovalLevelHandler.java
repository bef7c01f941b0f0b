/*
 * Adds a reset operation to the default handling of approval levels. The reset path loads the
 * parent and checks authorization. It then passes the parent id and stage ids to the module's
 * ApprovalLevelValidator through transient values, and finally deletes the approvals under the
 * matching levels and then the levels themselves.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.approval.ApprovalLevelValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Handler of the approval levels of a change or a release. The operation "reset" (PUT
 * .../approval_levels/reset with {"stage_ids": [...]}) removes the levels of the stages once the record
 * has come back to the lowest of them (the validator of the parent's module: ChangeApprovalValidator,
 * ReleaseApprovalValidator), so that they can be set up again.
 */
public class ApprovalLevelHandler extends DefaultEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(ApprovalLevelHandler.class.getName());

	public ApprovalLevelHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if (!"reset".equals(apiRequest.convenienceOperationName) || apiRequest.operation != EntityOperation.UPDATE) {
			return super.handleOperation(apiRequest);
		}
		responseOf(apiRequest);
		loadParent(apiRequest);
		checkAuthorization(newAuthInfo(apiRequest, null), null, apiRequest);
		// A missing body, a missing key or an empty array fails with 4012 before anything is read
		// or deleted.
		JSONArray stageIds = apiRequest.inputData.getInputJSON() == null ? null : apiRequest.inputData.getInputJSON().optJSONArray("stage_ids");
		if (stageIds == null || stageIds.isEmpty()) {
			throw new SDPAPIException("api.validation.mandatory", 4012, "stage_ids");
		}
		Long parentId = apiRequest.navigationInfo.getParentId();
		// The validator receives its input only through these transient values, so they must be
		// set before validateResetApprovalLevels runs.
		apiRequest.setTransientValue("approval_module_id", parentId);
		apiRequest.setTransientValue("stageid", stageIds);
		ApprovalLevelValidator.moduleValidatorOf(entity).validateResetApprovalLevels(apiRequest);
		Object[] ids = new Object[stageIds.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = stageIds.getLong(i);
		}
		// Selects the parent's levels at the given stages: stage_ids [2, 3] under parent 12 match
		// the levels of 12 at stage 2 or stage 3.
		Criteria levels = new Criteria(Column.getColumn(getTableName(), entity.getParentField().getColumnName()), parentId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(getTableName(), entity.getFieldByName("stage").getColumnName()), ids, QueryConstants.IN));
		// the approvals held under the levels (records of the "approvals" field) go with them
		Field approvals = entity.getFieldByName("approvals");
		// The approvals are deleted first because their level ids are found through the levels,
		// which are gone after the next delete.
		if (approvals != null && approvals.isSubEntityField()) {
			List<Object> levelIds = new ArrayList<>();
			for (Row level : DataAccessUtil.rows(DataAccess.get(getTableName(), levels), getTableName())) {
				levelIds.add(level.get(getKeyColumn()));
			}
			Field levelField = approvals.getRefEntityField();
			// Removes the rows whose reference to a level matches one of the collected level keys.
			DataAccess.delete(new Criteria(Column.getColumn(levelField.getTableName(), levelField.getColumnName()), levelIds.toArray(), QueryConstants.IN));
		}
		int removed = DataAccess.delete(levels);
		// Logs the count returned by the delete, together with the parent's entity name and id.
		LOGGER.log(Level.INFO, "Reset {0} approval levels of {1} {2}", new Object[]{removed, entity.getParentEntityName(), parentId});
		return new APIResult(apiRequest.er);
	}
}
