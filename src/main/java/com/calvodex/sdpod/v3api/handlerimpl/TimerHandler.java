/*
 * Handles the timer rules of a module. On write, the templates given in the bean are checked and
 * saved as JSON text in the associated templates column. On metainfo, the module must support
 * simple timers; the answer then lists the action types a timer can run and is completed with a
 * description of the templates under associated_templates.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the timers of a module (simple timer rules such as a request's timers). Its metainfo
 * names the action types a timer can run and describes the templates a timer is associated with.
 */
public class TimerHandler extends DefaultEntityHandler {

	public TimerHandler(Entity entity) {
		super(entity);
	}

	/** The templates given are stored in the associated templates: {"templates": [...]}; an unknown template is refused (4001). */
	@Override
	protected void fillRow(Row row, EntityBeanObject bean) throws Exception {
		// The default fill runs first, so the associated templates column set below is written on
		// top of it.
		super.fillRow(row, bean);
		Field assocField = entity.getFieldByName("associated_templates");
		// Nothing is stored when the entity has no associated_templates field or the bean does not
		// send templates.
		if (assocField != null && bean.has("templates")) {
			Field templatesField = entity.getFieldByName("templates");
			JSONArray templates = bean.optJSONArray("templates");
			for (int i = 0; templates != null && i < templates.length(); i++) {
				Object t = templates.opt(i);
				// An entry may be an object with an id or a bare id. Each must be all digits and
				// name an existing template, else 4001 on the templates field; e.g.
				// [{"id":12},"15"] passes only if templates 12 and 15 exist.
				String id = String.valueOf(t instanceof JSONObject ? ((JSONObject) t).opt("id") : t);
				if (!id.matches("\\d+") || APIFrameworkUtil.getRefEntityPartialData(templatesField.getRefEntity(), Long.valueOf(id)) == null) {
					throw new SDPAPIException("sdp.api.value.not.found", new Object[]{templatesField.getName()}, 4001, templatesField.getName());
				}
			}
			// The list is saved as given, wrapped as {"templates":[...]}, and only after every
			// entry has passed.
			row.set(assocField.getColumnName(), new JSONObject().put("templates", bean.get("templates")).toString());
		}
	}

	/** The module of the timer entity: "request" for "request_timer". */
	protected String getModuleName() {
		return WorkFlowConfig.WorkFlowType.getModuleOfRuleEntity(entity.getName());
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		reConstructTimerMetaInfo(apiRequest, metaInfo, WorkFlowConfig.getConfig(getModuleName()));
		return metaInfo;
	}

	/**
	 * Refuses (4002) a module that runs no timers; lists the action types a timer runs and makes
	 * sure the associated_templates field describes its templates field.
	 */
	protected void reConstructTimerMetaInfo(APIRequest apiRequest, JSONObject metaInfoObj, WorkFlowConfig wfConf) throws Exception {
		// A missing config, or one without simple timers, is refused with 4002 before the metainfo
		// is changed.
		if (wfConf == null || !wfConf.isSupported(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS, null)) {
			throw new SDPAPIException(4002);
		}
		JSONArray actionTypes = new JSONArray();
		// The action types are a fixed set, listed by key in this order whatever the module.
		for (WorkFlowConfig.ActionType type : new WorkFlowConfig.ActionType[]{WorkFlowConfig.ActionType.FIELD_UPDATE,
				WorkFlowConfig.ActionType.NOTIFICATION, WorkFlowConfig.ActionType.CUSTOM_FUNCTION, WorkFlowConfig.ActionType.WEBHOOK,
				WorkFlowConfig.ActionType.STOP_TIMER}) {
			actionTypes.put(type.getKey());
		}
		metaInfoObj.put("action_types", actionTypes);
		// Missing levels of the path fields, associated_templates, fields are created, so the
		// templates entry can always be added.
		JSONObject fields = metaInfoObj.optJSONObject("fields");
		if (fields == null) {
			fields = new JSONObject();
			metaInfoObj.put("fields", fields);
		}
		Field assocField = entity.getFieldByName("associated_templates");
		JSONObject assocMeta = fields.optJSONObject("associated_templates");
		if (assocMeta == null) {
			assocMeta = new JSONObject().put("name", "associated_templates");
			fields.put("associated_templates", assocMeta);
		}
		JSONObject assocFields = assocMeta.optJSONObject("fields");
		if (assocFields == null) {
			assocFields = new JSONObject();
			assocMeta.put("fields", assocFields);
		}
		// An existing templates description is kept. Otherwise one is built from the associated
		// entity's templates field, or from this entity's own when there is no associated entity.
		if (!assocFields.has("templates")) {
			Entity assocEntity = assocField == null ? null : assocField.getRefEntity();
			Field templatesField = assocEntity != null ? assocEntity.getFieldByName("templates") : entity.getFieldByName("templates");
			JSONObject templatesMeta = new JSONObject().put("name", "templates");
			if (templatesField != null) {
				// The type is the field type's enum name in lower case, and the entity key is
				// added only for a reference field.
				templatesMeta.put("display_name", templatesField.getDisplayValue()).put("type", templatesField.getFieldType().name().toLowerCase());
				if (templatesField.getRefEntityName() != null) {
					templatesMeta.put("entity", templatesField.getRefEntityName());
				}
			}
			assocFields.put("templates", templatesMeta);
		}
	}
}
