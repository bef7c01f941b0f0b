/*
 * Fills in a new release's missing stage and status, then validates the release as it will be
 * stored. preProcess runs only for a create and puts id references to the defaults into the bean.
 * validate builds the merged release and loads its template's properties once. It passes them
 * through the common, submission and review validators in that order, and checks closure rules
 * last, only when the stage changes.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Validator of releases. A new release without a stage or status starts in the default stage and
 * status; one given only a stage takes that stage's first status.
 * After the field checks the release (as it will be stored) goes through the release
 * module's section validators with the properties of its template: the common section (roles, and
 * stage and status against the workflow), the submission section (site, support group, dates ...)
 * and the review section. A release leaving a stage must have the closure fields of that stage
 * (template closure rules) filled. On add the section validators get no diff, as they expect.
 */
public class ReleaseValidator extends DefaultEntityValidator {

	public ReleaseValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Defaults are filled only for a create, so an update that lacks a stage or status is left
		// alone. Without a request in context nothing is filled.
		if (apiRequest == null || apiRequest.operation != EntityOperation.ADD) {
			return;
		}
		// stageGiven is read before any default stage is put in. So a release that only got the
		// default stage takes the default status, not the first status of that stage.
		boolean stageGiven = !currentBean.isNull("stage");
		if (!stageGiven) {
			JSONObject stage = ReleaseAdminUtil.getInstance().getDefaultStage();
			if (stage != null) {
				// Only the id is kept as the reference. When no default stage exists the field
				// stays empty.
				currentBean.put("stage", new JSONObject().put("id", stage.get("id")));
			}
		}
		if (currentBean.isNull("status")) {
			// a release given a stage and no status takes the first status of that stage, as a change does
			JSONObject status = stageGiven ? ((DefaultEntityHandler) entity.getFieldByName("status").getRefEntity().getHandlerInstance())
					.getPartialData((Object) currentBean.getReferEntityID("stage"), "stage") : ReleaseAdminUtil.getInstance().getDefaultStatus();
			if (status != null) {
				currentBean.put("status", new JSONObject().put("id", status.get("id")));
			}
		}
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if (!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		if (apiRequest == null || apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		boolean add = apiRequest.operation == EntityOperation.ADD;
		EntityBeanObject old = apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
		// On update the section validators see the whole release: the stored bean with the changed
		// fields laid over it. A field not sent in the request therefore still has its stored
		// value.
		EntityBeanObject release = add || old == null ? currentBean : old.clone().merge(currentBean);
		Map<String, FieldDiff> sectionDiff = add ? null : diff;
		HashMap templateProperties = ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(release.getReferEntityID("template"));
		ReleaseCommonValidator.getInstance().validate(sectionDiff, release, apiRequest, templateProperties);
		ReleaseSubmissionValidator.getInstance().validate(sectionDiff, release, apiRequest, templateProperties);
		ReleaseReviewValidator.getInstance().validate(sectionDiff, release, apiRequest, templateProperties);
		// A create, or an update that keeps the stage, is never checked against closure rules.
		if (!add && old != null && diff != null && diff.containsKey("stage")) {
			checkClosureRules(old, release, apiRequest, templateProperties);
		}
		return true;
	}

	/** Refuses (4001, with the fields) leaving a stage whose closure fields are not filled. */
	private void checkClosureRules(EntityBeanObject old, EntityBeanObject release, APIRequest apiRequest, HashMap templateProperties) throws Exception {
		// The stage being left is read from the stored bean, because the merged one already holds
		// the new stage. A stage without an internal name skips the check.
		String leaving = ReleaseUtil.getInstance().getStageInternalName(old);
		if (leaving == null) {
			return;
		}
		// Review and submission stages have their own validators, and every other stage uses the
		// common one.
		ReleaseBaseValidator sectionValidator = ReleaseAdminUtil.ReleaseStages.REVIEW.getInternalName().equals(leaving) ? ReleaseReviewValidator.getInstance()
				: ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName().equals(leaving) ? ReleaseSubmissionValidator.getInstance()
				: ReleaseCommonValidator.getInstance();
		HashSet<String> violated = sectionValidator.checkForClosureRuleViolation(leaving, release, templateProperties, apiRequest,
				(HashMap) templateProperties.get("STAGE_WISE_CLOSURE_FIELDS"));
		if (!violated.isEmpty()) {
			throw new SDPAPIException("release.validation.closure_rule", 4001, new ArrayList<>(violated));
		}
	}
}
