/*
 * Sets a worklog's "associated_entity" after the default transform, then trims cost and list
 * fields. On the top-level worklogs path it names the task when one is set, otherwise the first
 * non-null of request, problem, change or release. On other paths it uses the task or the first
 * underscore-separated part of the entity name. Users not allowed to view cost per hour lose both
 * cost fields; otherwise a single-record view adds the owner's cost per hour. List rows drop a
 * field and replace the description with its short form.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorklogTransformer extends DefaultEntityTransformer
{
	public WorklogTransformer(Entity entity) 
	{
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo,Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);
		if("worklogs".equals(APIContext.getAPIRequest().firstTokenInPath))
		{
			// In org.json, JSONObject.NULL equals null, so this is true when "task" holds JSON
			// null; get throws if the key is absent.
			if(entityJSON.get("task").equals(null))
			{
				String[] ss = {"request","problem","change","release"};
				// The array order sets precedence; if all four are JSON null, no associated_entity
				// is set.
				for(String module: ss)
				{
					if(!JSONObject.NULL.equals(entityJSON.get(module)))
					{
						entityJSON.put("associated_entity", module);
						break;
					}
				}
			}
			else
			{
				entityJSON.put("associated_entity", "task");
			}
		}
	    else
		{
			// The field is skipped only when a list gives required fields that leave out
			// associated_entity.
			if(listInfo == null || (listInfo.getRequiredFields() == null || (listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("associated_entity"))) )
			{
				// For example, an entity named "change_worklog" gives "change".
				String assoEntity = entityJSON.opt("task") != JSONObject.NULL ? "task" : entity.getName().split("_")[0];
				entityJSON.put("associated_entity", assoEntity);
			}
			// In a single-record view, a task that is not a JSON object is removed.
			if(listInfo == null && entityJSON.optJSONObject("task") == null)
			{
				entityJSON.remove("task");
			}
		}
		if(checkUserPermissionForCostFields(entityJSON, navInfo))
		{			
			if(!CommonUtil.getInstance().isAllowedToViewCostPerHour())
			{
				entityJSON.remove("owner_cost");
				entityJSON.remove("total_cost");
			}
			else
			{
				if(listInfo==null)
				{
					JSONObject ownerObj = entityJSON.getJSONObject("owner");
					// The cost map is looked up for just the owner's id; a missing entry puts
					// null.
					HashMap<Long, Double> techMap = CommonUtil.getInstance().getUserCostMap(new ArrayList<>(Arrays.asList(ownerObj.getLong("id"))));
					ownerObj.put("cost_per_hour", techMap.get(ownerObj.getLong("id")));
				}
			}
		}
		if(listInfo!=null)
		{
			entityJSON.remove("include_nonoperational_hours");
			// List rows with a non-empty description show short_description instead; getString
			// throws if that key is missing.
			if(!entityJSON.optString("description").isEmpty())
			{
				entityJSON.put("description", entityJSON.getString("short_description"));
			}
		}		
	}
	
	/**
	 * Always true here, so the cost block always runs; subclasses can override this to skip it.
	 */
	protected boolean checkUserPermissionForCostFields(EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception {
		return true;
	}
}
