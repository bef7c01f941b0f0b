/*
 * Narrows operator checks for request workflow criteria so that custom pick-list and multi-select
 * fields accept reference or text operators, and leaves every other case to the base validator.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;

public class RequestWorkFlowCriteriaValidator extends WorkFlowCriteriaValidator {

    public RequestWorkFlowCriteriaValidator(Entity entity, EntityBeanObject beanObject, WorkFlowMetaDetails details) {
        super(entity, beanObject, details);
    }

    public RequestWorkFlowCriteriaValidator(Entity entity, EntityBeanObject beanObject) {
        super(entity, beanObject);
    }

    @Override
    public boolean isOperatorValid(Expression exp, Operation operator) {
        if(exp instanceof Variable) {
            String varName = (((Variable) exp).getName());

            // Matched by substring, so any variable path that contains these segments, such as
            // udf_fields.udf_pick_3, gets this rule and never reaches the base check.
            if (varName.contains("udf_fields.udf_pick") || varName.contains("udf_fields.udf_multiselect")) {
                String opSymbol = operator.getSymbol();

                return REFERENCE_SYMBOLS.contains(opSymbol) || TEXT_SYMBOLS.contains(opSymbol);
            }

        }
        // Non-variable expressions and all other fields use the parent's rules.
        return super.isOperatorValid(exp, operator);
    }
}
