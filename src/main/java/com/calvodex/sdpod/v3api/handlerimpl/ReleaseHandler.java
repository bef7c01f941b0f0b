/*
 * Guards release records through ReleaseAuthUtil and records the history of child records under
 * the release. isAuthorized first requires the default role check and then picks a rule by
 * operation. Creating needs the CreateReleases role. Otherwise the stored release (oldBean), or
 * else the incoming bean, is checked for view, delete or edit rights. Lists are narrowed by the
 * same utility's scoping rules. Child operations are authorized by that utility and recorded
 * against the release id taken from the request path when one is present.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.Map;

import org.json.JSONArray;

/**
 * Handler of releases: release roles decide who may see, edit or delete a release, and the
 * history of the release's descriptive and attachment fields is recorded on the release.
 */
public class ReleaseHandler extends DefaultEntityHandler {

	public ReleaseHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Adding needs the CreateReleases role; reading needs view rights on the release (a list the
	 * release view rights), editing edit rights and deleting delete rights (checked on the stored release).
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			return false;
		}
		// When originalEntityOperation is set, it decides the rule; only when it is absent does
		// the request's own operation decide.
		EntityOperation operation = info.originalEntityOperation != null ? info.originalEntityOperation : apiRequest.operation;
		// The stored bean is preferred, so edit and delete rights are judged on the release as
		// saved rather than on the values being sent.
		EntityBeanObject release = info.oldBean != null ? info.oldBean : eob;
		// ADD is tested before the id check because a release being created has no id yet.
		if (EntityOperation.ADD.equals(operation)) {
			return ServiceDeskUtil.getInstance().isUserContainsRole("CreateReleases");
		}
		// Without an id there is no release to test. Only a list request passes, and only if the
		// convenience-operation check allows it; any other id-less call is refused.
		if (release == null || release.getId() == null) {
			return info.isGetList && ReleaseAuthUtil.getInstance().checkAuthForConvenienceOperation(info, null, apiRequest.userId, apiRequest);
		}
		if (EntityOperation.GET.equals(operation)) {
			return ReleaseAuthUtil.getInstance().canView(release, apiRequest.userId);
		}
		if (EntityOperation.DELETE.equals(operation)) {
			return ReleaseAuthUtil.getInstance().canDeleteRelease(release, apiRequest.userId);
		}
		// Every operation not matched above, such as an update, falls to edit rights.
		return ReleaseAuthUtil.getInstance().canEditRelease(release, apiRequest.userId);
	}

	/** A list holds only the releases the user's scope reaches. */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, apiRequest.userId);
	}

	/** A record under a release is the release's to allow (ReleaseAuthUtil: view for reads, edit for writes). */
	@Override
	public boolean isChildEntityOperationAuthorized(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return ReleaseAuthUtil.getInstance().isChildEntityOperationAuthorized(info, eob, apiRequest);
	}

	/**
	 * Records an operation on a child of the release (or of one of its fields) in the release's
	 * history; the release is the one in the path of the current request when there is one.
	 */
	@Override
	public void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO,
			Map<String, Long> entityIDMap) throws Exception {
		APIRequest request = APIContext.getAPIRequest();
		// The release id is read from the navigation path under this entity's name. With no
		// current request, no navigation info or no release in the path, the given id is used
		// instead.
		Long releaseId = request == null || request.navigationInfo == null ? null : request.navigationInfo.getEntityIdInPath(entity.getName());
		super.addHistoryForChildOperation(releaseId != null ? releaseId : id, childEntity, operation, desc, childObj, childDO, entityIDMap);
	}
}
