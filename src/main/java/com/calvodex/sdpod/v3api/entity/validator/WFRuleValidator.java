/*
 * Checks a workflow rule's criteria before the default field checks. doFieldValidation finds the
 * module entity named by the rule entity and takes a rule validator from that module's handler
 * when the handler is a PreDefaultEntityHandler. It then lets RuleParser read the criteria with
 * that validator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Validator of workflow rules (business rules, custom triggers ...): besides the field checks, the
 * rule's criteria must parse and suit the module's fields, as the rule validator of the module
 * entity's handler judges them (for requests: RequestWorkFlowCriteriaValidator).
 */
public class WFRuleValidator extends DefaultEntityValidator {

	private static final Logger LOGGER = Logger.getLogger(WFRuleValidator.class.getName());

	public WFRuleValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		Object criteria = currentBean.opt("criteria");
		// Criteria are checked on add and when an update changes them; stored criteria are not
		// checked again.
		if (criteria != null && !JSONObject.NULL.equals(criteria) && (diff == null || diff.containsKey("criteria"))) {
			Entity moduleEntity = Entity.getByName(getModuleName());
			RuleValidator validator = null;
			if (moduleEntity != null) {
				APIHandler handler = moduleEntity.getHandlerInstance();
				// The handler's validator is built for a new, empty bean of the module. Any other
				// handler gets a generic RuleValidator, and an unknown module leaves validator
				// null.
				validator = handler instanceof PreDefaultEntityHandler
						? ((PreDefaultEntityHandler) handler).getRuleValidatorInstance(moduleEntity, null, EntityBeanObject.getNewBeanObject(moduleEntity))
						: new RuleValidator(moduleEntity, null);
			}
			LOGGER.log(Level.FINE, "Checking the criteria of {0} with {1}", new Object[]{entity.getName(), validator});
			// The parsed rule is not kept; the call is made only for the checks it runs on the
			// criteria.
			RuleParser.getRule(criteria, validator);
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}

	/** The module of the rule entity: "request" for "request_business_rule". */
	protected String getModuleName() {
		return WorkFlowConfig.WorkFlowType.getModuleOfRuleEntity(entity.getName());
	}
}
