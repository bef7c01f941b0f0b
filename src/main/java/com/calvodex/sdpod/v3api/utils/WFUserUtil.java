/*
 * Loads a workflow user by id, either as the full "user" record or, when partial, as a bean built
 * from the user entity's reference data. A null id, or missing partial data, gives null.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/** Users referred to by workflows (approvers, notified users), read through the "user" entity. */
public class WFUserUtil
{
	/** The user's record (partial: id, name ...), or null when there is no such user. */
	public static EntityBeanObject getUserDetails(Long userId, boolean partial) throws Exception
	{
		if (userId == null)
		{
			return null;
		}
		if (!partial)
		{
			return SDPAPIUtil.getEntityBeanObject("user", userId);
		}
		// Partial data is wrapped into a bean of the same entity, so callers get one type either
		// way.
		JSONObject data = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), userId);
		return data == null ? null : EntityBeanObject.getBeanObject(Entity.getByName("user"), data);
	}
}
