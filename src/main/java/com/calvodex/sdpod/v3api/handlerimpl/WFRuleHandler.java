/*
 * Adapts the default entity handling to workflow rule entities. The module name is derived from
 * the rule entity's name through WorkFlowConfig and feeds the metainfo input. On an add,
 * convertToDO sets a missing order before the default conversion runs, using getNextRuleOrderID.
 * System logging is routed through the overridable populateSystemLog hook.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handler of the workflow rules of a module (business rules, custom triggers ...). A new rule
 * without an order is placed after the existing ones, the metainfo of a rule's criteria and
 * actions is asked for with the module's name, and rule changes go to the system log.
 */
public class WFRuleHandler extends DefaultEntityHandler {

	public WFRuleHandler(Entity entity) {
		super(entity);
	}

	/** The module of the rule entity: "request" for "request_business_rule". */
	protected String getModuleName() {
		return WorkFlowConfig.WorkFlowType.getModuleOfRuleEntity(entity.getName());
	}

	/**
	 * The input_data of a metainfo call made for a part of a rule (its criteria, field updates or
	 * custom function): {"for": "<module>.<part>"} and the action type when one is given.
	 */
	public JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String forMeta, WorkFlowConfig.ActionType type) throws Exception {
		// For module "request" and part "criteria" the input is {"for": "request.criteria"}, with
		// action_type added from the type's key.
		JSONObject input = new JSONObject().put("for", getModuleName() + "." + forMeta);
		if (type != null) {
			input.put("action_type", type.getKey());
		}
		return input;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// With no input data the bean is null, the instanceof test fails and no order is filled.
		EntityBeanObject rule = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
		// An order is filled only on adds of entities that have an order field, and only when the
		// bean lacks it or holds null; an order that was given is kept.
		if (rule instanceof WFRuleBean && EntityOperation.ADD.equals(apiRequest.operation) && entity.getFieldByName("order") != null
				&& (!rule.has("order") || rule.isNull("order"))) {
			Long order = getNextRuleOrderID((WFRuleBean) rule);
			// A null result, when the order field has no column, leaves the bean without an order.
			if (order != null) {
				rule.put("order", order);
			}
		}
		return super.convertToDO(apiRequest);
	}

	/** The order for a new rule: one more than the highest order stored, 1 for the first rule; null for no bean. */
	public Long getNextRuleOrderID(WFRuleBean inputBean) throws Exception {
		Field orderField = entity.getFieldByName("order");
		if (inputBean == null || orderField == null || orderField.getColumnName() == null) {
			return null;
		}
		// Starting at 0 gives the first rule order 1; orders that are null or not numbers are
		// ignored.
		long max = 0;
		// Every row of the order field's table is read, with no criteria: for stored orders 1, 3
		// and 7 the next order is 8.
		DataObject rules = DataAccess.get(orderField.getTableName(), null);
		// An empty DataObject yields no iterator, so the loop is skipped and 1 is returned.
		for (Iterator<Row> it = rules.isEmpty() ? null : rules.getRows(orderField.getTableName()); it != null && it.hasNext(); ) {
			Object order = it.next().get(orderField.getColumnName());
			if (order instanceof Number) {
				max = Math.max(max, ((Number) order).longValue());
			}
		}
		return max + 1;
	}

	@Override
	protected void sysLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		// Goes through populateSystemLog so that it can be overridden, and that method calls
		// super.sysLog rather than sysLog so the two never call each other in a loop.
		populateSystemLog(resultJSON, operation, fieldDiff);
	}

	/** Writes the rule change to the system log (when the entity's metadata asks for it). */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		super.sysLog(resultJSON, operation, fieldDiff);
	}
}
