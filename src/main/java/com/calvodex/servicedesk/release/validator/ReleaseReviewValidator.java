/*
 * Validates the review section of a release. On an add with workflow-driven stages enabled,
 * validate rejects next_review_on when the review stage is not among the stages allowed for the
 * release. checkForClosureRuleViolation extends the parent's closure check by adding
 * review_details. That field is added when it is configured for the stage, the stage's description
 * is empty and no review_plan attachment is present.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

public class ReleaseReviewValidator extends ReleaseBaseValidator {
	
	private static Logger logger = Logger.getLogger(ReleaseReviewValidator.class.getName());

    private static ReleaseReviewValidator releReviewValidator = null;
    
    public static ReleaseReviewValidator getInstance()
    {
        if (releReviewValidator == null)
        {
            releReviewValidator = new ReleaseReviewValidator();
        }
        return releReviewValidator;    
    }

    @Override
    public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception
    {
        // Applies only to adds that carry next_review_on; updates are not checked here.
        if(apiRequest.operation == EntityOperation.ADD && currentBean.has("next_review_on") &&
                ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(currentBean)){
            
            EntityBeanObject reviewStage = ReleaseAdminUtil.getInstance().getStageDetailsByInternalName(ReleaseAdminUtil.ReleaseStages.REVIEW.getInternalName());
            
            // The error (4002) names both the next-review field and the review stage's name.
            if(!ReleaseUtil.getInstance().getAllowedStageIds(currentBean).contains(reviewStage.getId())){
                throw new SDPAPIException(SDPAPIUtil.getI18NString("field.update.not.allowed", new Object[] {
                        SDPAPIUtil.getI18NString("common.time.review.nextreview"),
                        reviewStage.get("name") }), 4002);
            }
        }
    }
    
    @Override
    public HashSet<String> checkForClosureRuleViolation(String stageName, EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest, HashMap stagewiseClosureFields) throws Exception
    {
        // The set from the parent check is returned with review_details added when it applies.
        HashSet fieldList = super.checkForClosureRuleViolation(stageName, currentBean, templateProperties, apiRequest, stagewiseClosureFields);
        // The extra check runs only when the stage's closure field list names review_details.
        if(stagewiseClosureFields.get(stageName) != null && ((ArrayList)stagewiseClosureFields.get(stageName)).contains("review_details")){
           
            Boolean violated = ReleaseUtil.getInstance().isStageDataDescriptionEmpty(stageName, currentBean.getId());
            // An attachment clears the violation: for example, an empty description plus a
            // review_plan attachment does not add review_details.
            violated = violated && !hasAttachmentPresentForAttachmentFields(stageName, currentBean, "review_plan");
            if(violated){
                fieldList.add("review_details");
            }
        }

        return fieldList;
    } 

}
