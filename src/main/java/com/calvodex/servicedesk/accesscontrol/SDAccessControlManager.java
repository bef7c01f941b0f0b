/*
 * Builds the set of entity ids a user may access, adding two entity types on top of the parent
 * manager: "user_group" ids come from the user-group utility and "org_role" ids are gathered from
 * the role JSON. Any other entity name goes to the parent's lookup, and any exception yields an
 * empty set.
 */
package com.calvodex.servicedesk.accesscontrol;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDAccessControlManager extends DefaultAccessControlManager {
	private static SDAccessControlManager sdAccessControlManager = null;
	
	/**
	 * Creates the shared instance on the first call and returns that same instance on later calls.
	 */
	public static SDAccessControlManager getInstance() {
		if(sdAccessControlManager == null) {
			sdAccessControlManager = new SDAccessControlManager();
		}
		return sdAccessControlManager;
	}

	@Override
	public Set<Long> getAllowedIds(String entityName, Long userId) {
		try {
			switch (entityName) {

			case "user_group":
				return new HashSet<>(UserGroupUtil.getInstance().getUserGroupsForUser(userId));

			case "org_role":
				return getOrgRoleIds(userId);

			default:
				return super.getAllowedIds(entityName, userId);
			}
		} catch (Exception e) {
			// Any failure, including one from the parent lookup, becomes an empty immutable set,
			// so the caller sees no allowed ids instead of an error.
			return Collections.emptySet();
		}
	}

	/**
	 * Each entry in "orgroles" contributes the "id" of every item in its "role_details" array. Ids
	 * of zero or below are skipped, which includes a missing id because optLong returns 0, and the
	 * set drops duplicates. For example, ids 5, 0 and 5 yield {5}.
	 */
	private HashSet<Long> getOrgRoleIds(Long userId) {
		HashSet<Long> orgRoleIds = new HashSet<>();
		JSONObject getJson = RoleUtils.getInstance().getOrgRolesForUserId(new JSONObject(), userId);
		JSONArray orgRoles = getJson.optJSONArray("orgroles");
		if (orgRoles != null) {
			int length = orgRoles.length();
			for (int i = 0; i < length; i++) {
				JSONObject role = orgRoles.optJSONObject(i);
				if (role != null) {
					JSONArray roleDetails = role.optJSONArray("role_details");
					int length1 = roleDetails.length();
					for (int j = 0; j < length1; j++) {
						long id = roleDetails.optJSONObject(j).optLong("id");
						if (id > 0) {
							orgRoleIds.add(id);
						}
					}
				}
			}
		}
		return orgRoleIds;

	}



}
