/*
 * After the base transformation, fills in the name of each request-property system field that
 * carries only an id. The names come from the name-to-id map of the record's request template.
 * Records without a request template or without system fields are left as they are.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transformer of request task templates: the request properties' system fields are stored as {id}
 * (TaskTemplateAssociationValidator); on the way out each gets its name from the request template's
 * system fields (TemplateTaskReqUtils.getSystemFieldsMap), which the handler then filters on.
 */
public class RequestTaskTemplateTransformer extends DefaultEntityTransformer {
	public RequestTaskTemplateTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// The base call runs first, so the names are added to the already rendered record.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		JSONObject template = entityJSON.optJSONObject("request_template");
		JSONObject props = entityJSON.optJSONObject("request_properties");
		JSONArray systemFields = props == null ? null : props.optJSONArray("system_fields");
		if (template == null || systemFields == null) {
			return;
		}
		// The map is keyed by name, so matching searches its values for each system field's id.
		Map<String, Long> namesToIds = TemplateTaskReqUtils.getInstance().getSystemFieldsMap(template.getLong("id"));
		for (int i = 0; i < systemFields.length(); i++) {
			JSONObject systemField = systemFields.optJSONObject(i);
			for (Map.Entry<String, Long> e : namesToIds.entrySet()) {
				// has("name") is checked for each entry, so the first entry with a matching id
				// supplies the name and names already present are kept. optLong gives 0 for a
				// missing id.
				if (systemField != null && !systemField.has("name") && e.getValue().equals(systemField.optLong("id"))) {
					systemField.put("name", e.getKey());
				}
			}
		}
	}
}
