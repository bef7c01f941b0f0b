/*
 * Builds the map that task authorization reads and lists the pending statuses of a task status
 * field. The two methods are independent and share no state. setDetailsForAuthorization takes the
 * task from the bean passed in, or loads it by the request's entity id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Task helpers shared by request, change and release tasks. */
public class TaskUtil
{
	private static final TaskUtil INSTANCE = new TaskUtil();

	public static TaskUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * What task authorization needs: the task's owner and group ids (ownerId, groupId; absent when
	 * unset), the request's navigation info and parent id, and the operation. The task is the
	 * given bean, else the stored one.
	 */
	public HashMap<String, Object> setDetailsForAuthorization(APIRequest apiRequest, AuthInfo authInfo, Entity entity,
			EntityBeanObject eob) throws Exception
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		EntityBeanObject task = eob;
		if (task == null && apiRequest.entityId != null)
		{
			// With neither a bean nor an entity id the task stays null. The map then holds only
			// navigation info, parent id and operation.
			task = SDPAPIUtil.getEntityBeanObject(entity.getName(), apiRequest.entityId);
		}
		for (String[] key : new String[][] { { "owner", "ownerId" }, { "group", "groupId" } })
		{
			JSONObject ref = task == null ? null : task.optJSONObject(key[0]);
			if (ref != null && ref.has("id"))
			{
				// A key is added only when the reference has an id, so readers must treat a
				// missing ownerId or groupId as unset.
				map.put(key[1], ref.getLong("id"));
			}
		}
		map.put("navigationInfo", apiRequest.navigationInfo);
		map.put("parentId", apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId());
		map.put("operation", apiRequest.operation);
		return map;
	}

	/** Task statuses that count as pending when only "Closed" closes a task: every other status, as {id, name}. */
	public JSONArray getPendingStatuses(Field field) throws Exception
	{
		// Reads up to 1000 statuses of the field's referenced entity, and any beyond that are not
		// considered.
		JSONArray statuses = SDPAPIUtil.getJSONArrayForEntity(field.getRefEntityName(), new JSONObject().put("row_count", 1000), null, true, true);
		JSONArray pending = new JSONArray();
		for (int i = 0; i < statuses.length(); i++)
		{
			JSONObject status = statuses.getJSONObject(i);
			// A status is left out when its name or its internal_name is closed in any letter
			// case.
			if (!"closed".equalsIgnoreCase(status.optString("name")) && !"closed".equalsIgnoreCase(status.optString("internal_name")))
			{
				pending.put(new JSONObject().put("id", status.opt("id")).put("name", status.opt("name")));
			}
		}
		return pending;
	}
}
