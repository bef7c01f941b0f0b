package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.validator.ReleaseApprovalValidator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Handler of the approval levels of a release. Work on them is authorized like any other child of
 * the release (ReleaseAuthUtil). The operation "reset" (PUT .../approval_levels/reset with
 * {"stage_ids": [...]}) removes the levels of the stages once the release has come back to the
 * lowest of them (ReleaseApprovalValidator), so that they can be set up again.
 */
public class ReleaseApprovalLevelHandler extends DefaultEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(ReleaseApprovalLevelHandler.class.getName());

	public ReleaseApprovalLevelHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return super.isAuthorized(info, definedRoles, eob, apiRequest) && ReleaseAuthUtil.getInstance().isChildEntityOperationAuthorized(info, eob, apiRequest);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if (!"reset".equals(apiRequest.convenienceOperationName) || apiRequest.operation != EntityOperation.UPDATE) {
			return super.handleOperation(apiRequest);
		}
		responseOf(apiRequest);
		loadParent(apiRequest);
		checkAuthorization(newAuthInfo(apiRequest, null), null, apiRequest);
		JSONArray stageIds = apiRequest.inputData.getInputJSON() == null ? null : apiRequest.inputData.getInputJSON().optJSONArray("stage_ids");
		if (stageIds == null || stageIds.isEmpty()) {
			throw new SDPAPIException("api.validation.mandatory", 4012, "stage_ids");
		}
		Long releaseId = apiRequest.navigationInfo.getParentId();
		apiRequest.setTransientValue("approval_module_id", releaseId);
		apiRequest.setTransientValue("stageid", stageIds);
		ReleaseApprovalValidator.getInstance().validateResetApprovalLevels(apiRequest);
		Object[] ids = new Object[stageIds.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = stageIds.getLong(i);
		}
		int removed = DataAccess.delete(new Criteria(Column.getColumn(getTableName(), "EntityID"), releaseId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(getTableName(), "STAGEID"), ids, QueryConstants.IN)));
		LOGGER.log(Level.INFO, "Reset {0} approval levels of release {1}", new Object[]{removed, releaseId});
		return new APIResult(apiRequest.er);
	}
}
