/*
 * Extends the base timer metainfo for requests. The associated_templates.templates field gets an
 * href to the templates entity's path, with input_data whose list_info.search_fields sets for to
 * timer. associated_templates also gets max_templates_count, read from the Timer
 * TimerTemplateAssociationLimit global setting.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONObject;

public class RequestTimerHandler extends TimerHandler {

	public RequestTimerHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void reConstructTimerMetaInfo(APIRequest apiRequest, JSONObject metaInfoObj, WorkFlowConfig wfConf) throws Exception {
		super.reConstructTimerMetaInfo(apiRequest, metaInfoObj, wfConf);
		Field templateField = EntityFields.getFieldByName(entity, "templates");
		JSONObject assocTempMeta = metaInfoObj.getJSONObject("fields").getJSONObject("associated_templates");
		JSONObject templateMeta = assocTempMeta.getJSONObject("fields").getJSONObject("templates");
		JSONObject search_fields = new JSONObject().put("for", "timer");
		JSONObject inputData = new JSONObject();
		inputData.put("list_info", new JSONObject().put("search_fields", search_fields));
		String href = templateField.getRefEntity().getPath()+"?input_data="+inputData.toString();
		templateMeta.put("href", href);
		// The setting must parse as an integer, or parseInt throws.
		Integer maxTimersAllowed = Integer.parseInt(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Timer","TimerTemplateAssociationLimit").toString());
		assocTempMeta.put("max_templates_count", maxTimersAllowed);
	}
}
