/*
 * Grants access to a release's approval levels only when the inherited approval-level check passes
 * and the release's child-entity check then passes; because of the &&, the release check is never
 * asked once the first one refuses.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import org.json.JSONArray;

/**
 * Handler of the approval levels of a release. Work on them is authorized like any other child of
 * the release (ReleaseAuthUtil); the reset is ApprovalLevelHandler's.
 */
public class ReleaseApprovalLevelHandler extends ApprovalLevelHandler {

	/**
	 * Keeps no state of its own; the entity goes to ApprovalLevelHandler unchanged.
	 */
	public ReleaseApprovalLevelHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return super.isAuthorized(info, definedRoles, eob, apiRequest) && ReleaseAuthUtil.getInstance().isChildEntityOperationAuthorized(info, eob, apiRequest);
	}
}
