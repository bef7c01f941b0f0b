/*
 * Replaces ids in a field-update action's values with the referred records' partial data on reads.
 * transformEntityJSON runs the base transformation first. For a WFActionBean read under a parent
 * rule entity, it then resolves that rule type's module entity and passes it to
 * transformActionsGetList. That method looks up each field_update key as a field of the module and
 * rewrites its value through getDisplayValue. getDisplayValue recurses into arrays and resolves
 * reference ids, and values it cannot resolve keep their original form.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transformer of the actions of a workflow rule (business rule, custom trigger ...). On reads the
 * values a field-update action sets are shown as display values: a referred record (status,
 * technician ...) as its partial data instead of a bare id.
 */
public class RuleActionTransformer extends DefaultEntityTransformer {

	private static final Logger LOGGER = Logger.getLogger(RuleActionTransformer.class.getName());

	public RuleActionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// Only action beans reached through a parent rule entity are rewritten; without navigation
		// info the record stays as the base rendered it.
		if (entityJSON instanceof WFActionBean && navInfo != null && navInfo.getParentEntity() != null) {
			Entity ruleModuleEntity = navInfo.getParentEntity();
			// The rule entity's name is mapped to its module's name, and that module's fields
			// describe the field_update keys.
			Entity moduleEntity = Entity.getByName(WorkFlowConfig.WorkFlowType.getModuleOfRuleEntity(ruleModuleEntity.getName()));
			transformActionsGetList((WFActionBean) entityJSON, listInfo, additionalInfo, navInfo, moduleEntity, ruleModuleEntity);
		}
	}

	/** Puts, for a field-update action, the display value of every value it sets. */
	public void transformActionsGetList(WFActionBean actionBean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {
		WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
		JSONObject values = actionBean.optJSONObject("field_update");
		// Other action types, actions without field_update and unknown modules are left untouched.
		if (type != WorkFlowConfig.ActionType.FIELD_UPDATE || values == null || moduleEntity == null) {
			return;
		}
		// Iterates over a copy of the keys because values is written inside the loop; keys that
		// are not fields of the module keep their values.
		for (String fieldName : new ArrayList<>(values.keySet())) {
			Field field = moduleEntity.getFieldByName(fieldName);
			if (field != null) {
				values.put(fieldName, getDisplayValue(field, fieldName, values.get(fieldName), moduleEntity, ruleModuleEntity));
			}
		}
		// Puts back the same object that was read above, so field_update stays set on the bean.
		actionBean.put("field_update", values);
	}

	/**
	 * The display value of a value an action sets on a field: the partial data of the referred
	 * record(s) for a reference field, the value itself otherwise. An id that no longer exists
	 * keeps its bare form.
	 */
	protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {
		Entity refEntity = field.getRefEntity();
		// Non-reference fields, and null or JSON null values, pass through unchanged.
		if (refEntity == null || fieldValue == null || JSONObject.NULL.equals(fieldValue)) {
			return fieldValue;
		}
		// A multi-valued field is resolved element by element, so [3,"x"] becomes [the partial
		// data of 3, "x"].
		if (fieldValue instanceof JSONArray) {
			JSONArray display = new JSONArray();
			for (int i = 0; i < ((JSONArray) fieldValue).length(); i++) {
				display.put(getDisplayValue(field, inputFieldName, ((JSONArray) fieldValue).get(i), moduleEntity, ruleModuleEntity));
			}
			return display;
		}
		Object id = fieldValue instanceof JSONObject ? ((JSONObject) fieldValue).opt("id") : fieldValue;
		// Only all-digit ids are looked up. For example, 12 or {"id":"12"} is resolved, while
		// "$current_user" or -1 keeps its form.
		if (id == null || !String.valueOf(id).matches("\\d+")) {
			return fieldValue;
		}
		try {
			JSONObject partial = APIFrameworkUtil.getRefEntityPartialData(refEntity, Long.valueOf(String.valueOf(id)));
			// A null lookup result also keeps the original value.
			return partial != null ? partial : fieldValue;
		} catch (Exception e) {
			// A failed lookup is logged at FINE and the original value kept, so a missing referred
			// record does not fail the whole read.
			LOGGER.log(Level.FINE, "No " + refEntity.getName() + " " + id + " for action field " + inputFieldName, e);
			return fieldValue;
		}
	}
}
