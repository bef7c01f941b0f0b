/*
 * Gives a workflow rule's group object and decides from two keys whether the rule is a sub rule.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of a workflow rule (business rule, custom trigger): its group and whether it is a sub rule.
 */
public class WFRuleBean extends EntityBeanObject {

	public WFRuleBean() {
	}

	public WFRuleBean(Entity entity) {
		super(entity);
	}

	/** The rule group object, or null when absent or given as null. */
	public JSONObject getRuleGroup() {
		return optJSONObject("group");
	}

	/** A sub rule has a parent rule. */
	public boolean isSubRule() {
		Object parent = opt("parent_rule");
		// True when is_sub_rule is true or "true" in any case. It is also true when parent_rule
		// holds any non-null value, even if is_sub_rule is false.
		return WorkOrder.toBoolean(opt("is_sub_rule")) || (parent != null && !JSONObject.NULL.equals(parent));
	}
}
