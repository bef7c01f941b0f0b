package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request properties shown with a request task: a request template's task template mapping
 * (RequestTaskTemplate: MAPPINGID, REQTEMPLATEID, TEMPLATEID) names, in its "request_properties"
 * (system_fields, udf_fields), which request fields the task shows.
 */
public class TaskReqUtil
{
	private static final TaskReqUtil INSTANCE = new TaskReqUtil();
	private final Map<Long, List<String>> propsCache = new ConcurrentHashMap<Long, List<String>>();

	public static TaskReqUtil getInstance()
	{
		return INSTANCE;
	}

	private static Long refId(JSONObject bean, String key)
	{
		JSONObject ref = bean == null ? null : bean.optJSONObject(key);
		return ref == null || !ref.has("id") ? null : Long.valueOf(ref.optLong("id"));
	}

	/** Mapping of the request's template and the task's template, or null. */
	public Long getReqTaskTemplateId(Long requestId, Long taskId) throws Exception
	{
		Long reqTemplate = refId(SDPAPIUtil.getEntityBeanObject("request", requestId), "template");
		Long taskTemplate = refId(SDPAPIUtil.getEntityBeanObject("request_task", taskId), "template");
		if (reqTemplate == null || taskTemplate == null)
		{
			return null;
		}
		DataObject dobj = DataAccess.get("RequestTaskTemplate",
				new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), reqTemplate, 0)
						.and(new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), taskTemplate, 0)));
		return dobj == null || !dobj.containsTable("RequestTaskTemplate") ? null : (Long) dobj.getFirstValue("RequestTaskTemplate", "MAPPINGID");
	}

	/** Names (or ids) of the request properties of a mapping, read once and cached. */
	public List getReqPropsListFromCache(Long mappingId) throws Exception
	{
		if (mappingId == null)
		{
			return new ArrayList<String>();
		}
		List<String> props = propsCache.get(mappingId);
		if (props == null)
		{
			props = new ArrayList<String>();
			EntityBeanObject mapping = SDPAPIUtil.getEntityBeanObject("request_task_template", mappingId);
			JSONObject reqProps = mapping == null ? null : mapping.optJSONObject("request_properties");
			for (String kind : new String[] { "system_fields", "udf_fields" })
			{
				JSONArray arr = reqProps == null ? null : reqProps.optJSONArray(kind);
				for (int i = 0; arr != null && i < arr.length(); i++)
				{
					JSONObject p = arr.optJSONObject(i);
					if (p != null)
					{
						props.add(p.has("name") ? p.optString("name") : p.optString("id"));
					}
				}
			}
			propsCache.put(mappingId, props);
		}
		return props;
	}

	/** The request entity's fields, by name: {name, display_name}. */
	public JSONObject getRequestMetaInfo(Long requestId) throws Exception
	{
		Entity request = Entity.getByName("request");
		if (request == null)
		{
			return null;
		}
		JSONObject meta = new JSONObject();
		for (Field field : request.getFields())
		{
			meta.put(field.getName(), new JSONObject().put("name", field.getName()).put("display_name", field.getDisplayValue()));
		}
		return meta;
	}

	/** The meta entries named (or with an id) in props; with values, each gets the request's current value. */
	public JSONObject getFilteredProps(List props, JSONObject reqMetaInfo, boolean withValues, Long requestId) throws Exception
	{
		JSONObject out = new JSONObject();
		EntityBeanObject request = withValues ? SDPAPIUtil.getEntityBeanObject("request", requestId) : null;
		for (String key : reqMetaInfo.keySet())
		{
			JSONObject meta = reqMetaInfo.optJSONObject(key);
			if (props.contains(key) || (meta != null && props.contains(meta.optString("id", "\u0000"))))
			{
				JSONObject copy = new JSONObject(meta == null ? new JSONObject().toString() : meta.toString());
				if (request != null && request.has(key))
				{
					copy.put("value", request.get(key));
				}
				out.put(key, copy);
			}
		}
		return out;
	}
}
