/*
 * Extends the field checks for workflow criteria. Names starting with "$" or "current_user" are
 * accepted without lookup and take reference or text keys. Any "udf_fields." path is accepted as a
 * field, but its condition still goes through the base rules. The meta details are stored and
 * exposed, but these checks do not consult them.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;

/**
 * Criteria validator for workflow rules (business rules, triggers, timers). Besides the entity's
 * own fields a workflow criteria may use the dynamic variables of its meta details
 * (e.g. "current_user", "$...") and the udf_fields of the module.
 */
public class WorkFlowCriteriaValidator extends RuleValidator
{
	protected final WorkFlowMetaDetails metaDetails;

	public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject beanObject, WorkFlowMetaDetails details)
	{
		super(entity, beanObject);
		this.metaDetails = details;
	}

	public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject beanObject)
	{
		this(entity, beanObject, null);
	}

	public WorkFlowMetaDetails getMetaDetails()
	{
		return metaDetails;
	}

	@Override
	public boolean isVariableValid(Variable variable) throws Exception
	{
		String name = variable.getName();
		// The prefix checks come first, so these names never reach the entity lookup; for example,
		// "udf_fields.udf_x" passes even if the entity has no such field.
		return name.startsWith("$") || name.startsWith("current_user") || name.startsWith("udf_fields.")
				|| super.isVariableValid(variable);
	}

	@Override
	public boolean isOperatorValid(Expression exp, Operation operator)
	{
		if (exp instanceof Variable)
		{
			String name = ((Variable) exp).getName();
			if (name.startsWith("$") || name.startsWith("current_user"))
			{
				// The union equals the text keys, so comparison keys such as "greater than" are
				// rejected for these variables.
				return REFERENCE_SYMBOLS.contains(operator.getSymbol()) || TEXT_SYMBOLS.contains(operator.getSymbol());
			}
		}
		return super.isOperatorValid(exp, operator);
	}
}
