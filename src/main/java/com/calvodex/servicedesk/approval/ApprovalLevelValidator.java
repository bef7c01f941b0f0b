/*
 * Validates an approval level of a change or release. The inherited field checks run first. Then,
 * unless there is no request or the request asks to skip basic validation, the level goes to the
 * approval-rule checker of its parent module. On add, the parent id from the request's navigation
 * and the level's stage id are first stored as transient request values, because the module
 * checker reads them from the request. A request without navigation stores a null parent id, which
 * that checker rejects.
 */
package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.servicedesk.changes.validator.ChangeApprovalValidator;
import com.calvodex.servicedesk.release.validator.ReleaseApprovalValidator;

import java.util.Map;

/**
 * Validator of the approval levels of a change or a release: after the field checks, the multi-level
 * approval rules of the parent's module (ChangeApprovalValidator, ReleaseApprovalValidator) check the
 * level as it will be stored: its rule, and on add the record it belongs to and its stage.
 */
public class ApprovalLevelValidator extends DefaultEntityValidator {

	public ApprovalLevelValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if (!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		if (apiRequest == null || apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		if (apiRequest.operation == EntityOperation.ADD) {
			apiRequest.setTransientValue("approval_module_id", apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId());
			apiRequest.setTransientValue("stageid", currentBean.getReferEntityID("stage"));
		}
		moduleValidatorOf(entity).validateApprovalLevel(diff, currentBean, apiRequest);
		return true;
	}

	/** The multi-level approval rules of the module whose approval levels the entity holds. */
	public static MLAModuleValidator moduleValidatorOf(Entity levelEntity) {
		// Any other parent name, null included, gets the change checker.
		return "release".equals(levelEntity.getParentEntityName()) ? ReleaseApprovalValidator.getInstance() : ChangeApprovalValidator.getInstance();
	}
}
