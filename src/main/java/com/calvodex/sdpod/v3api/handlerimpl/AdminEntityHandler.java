/*
 * Adds an admin-only default for writes to cached admin entities, on top of the caching that
 * CachedEntityHandler provides.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

/**
 * A handler of admin configuration entities: anyone allowed by the entity's roles may read them; changing
 * them also needs the admin role ("SDAdmin") unless the entity defines its own roles for the operation.
 */
public class AdminEntityHandler extends CachedEntityHandler {
	public static final String ADMIN_ROLE = "SDAdmin";

	public AdminEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// An UPDATE on an entity with no roles for UPDATE needs SDAdmin. A GET, or an UPDATE for
		// which roles are defined, goes to the base rule, where no roles means allowed.
		if (apiRequest.operation != EntityOperation.GET && (definedRoles == null || definedRoles.length() == 0)) {
			return apiRequest.isUserInRole(ADMIN_ROLE);
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
