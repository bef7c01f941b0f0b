/*
 * Adds derived fields to a telephony history record after the base transform. A "duration" object
 * holds hours, minutes and seconds from finish time minus start time. A non-zero "entity_id" also
 * gets the portal id that the settings resolve for it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.util.Map;

import org.json.JSONObject;

public class TelephonyHistoryTransformer extends EntityTransformer {

	private ZRLogger logger;

	public TelephonyHistoryTransformer(Entity entity) {
		super(entity);
	}
	
	/**
	 * The value must be a Long of milliseconds; integer division drops fractions, e.g. 3,725,000
	 * ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds.
	 */
	public JSONObject getTimeDiff(Object value){

		long seconds = (Long) value / 1000;
		long sec = seconds % 60;
		long mins = seconds % 3600 / 60;
		long hrs = seconds / 3600;
		JSONObject obj = new JSONObject();
		obj.put("hours", hrs);
		obj.put("minutes", mins);
		obj.put("seconds", sec);
		return obj;
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		JSONObject end = entityJSON.optJSONObject("finish_time");
		JSONObject begin = entityJSON.optJSONObject("start_time");
		if (end != null) {
			// Duration is computed only when a finish time exists; optLong reads a missing "value"
			// as 0.
			JSONObject obj = getTimeDiff((end.optLong("value") - begin.optLong("value")));
			if (!obj.get("hours").equals("00") || !obj.get("minutes").equals("00") || !obj.get("seconds").equals("00")) {
				entityJSON.put("duration", obj);
			}
		}
		// optLong returns 0 when "entity_id" is absent or not numeric, so the portal lookup is
		// skipped then.
		Long entity_id = entityJSON.optLong("entity_id");
		if (entity_id != 0) {
			Long portal_id = MDHSettings.getInstance().getHelpdeskId(entity_id);
			entityJSON.put("entity_portal_id", portal_id);
		}
	}

}
