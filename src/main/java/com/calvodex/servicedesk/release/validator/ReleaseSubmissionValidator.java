/*
 * Validates a release's submission details on add and update. validate runs its checks in a fixed
 * order: workflow stage and status, then a required site for site-restricted technicians, then
 * CSI, then support group, then date fields. After those, it filters role technicians when the
 * site or group changes and rejects asset changes by users who may not configure assets. The
 * helper utilities are held in static fields that the constructor fills, so getInstance must have
 * created an instance before validate uses them.
 */
package com.calvodex.servicedesk.release.validator;

import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ReleaseSubmissionValidator extends ReleaseBaseValidator {

    private static Logger logger = Logger.getLogger(ReleaseSubmissionValidator.class.getName());
    
    private static ReleaseSubmissionValidator releSubmissionValidator = null;
    
    private static ReleaseAuthUtil releaseAuthUtil = null;
    
    private static ReleaseUtil releaseUtil = null;
    
    private static HdServiceDeskUtil hdutil = null;
    
    /**
     * Every construction reassigns the three static helper fields.
     */
    ReleaseSubmissionValidator() throws Exception{
        releaseAuthUtil = ReleaseAuthUtil.getInstance();
        releaseUtil = ReleaseUtil.getInstance();
        hdutil = HdServiceDeskUtil.getInstance();
    }
    
    public static ReleaseSubmissionValidator getInstance() throws Exception{
        if(releSubmissionValidator == null){
            releSubmissionValidator = new ReleaseSubmissionValidator();
        }
        
        return releSubmissionValidator;
    }
    
    @Override
    public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception
    {
        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
        EntityOperation operation = apiRequest.operation;
        // Unlike the common validator, stage and status are checked on every call here, whether or
        // not they changed.
        if(ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(currentBean)){

            releaseUtil.validateStageInWorkFlow(currentBean);
            
            releaseUtil.validateStatusInWorkFlow(currentBean);
            
        }
        
        validateNullSite(diff, currentBean, apiRequest.userId);
        
        CSIUtil.getInstance().validateCSI(diff, oldBean, currentBean, operation);
        
        QueueUtil.getInstance().validateSG(diff, currentBean, operation);
        
        validateDateFields(diff, currentBean);
        
        // Filtering happens only when site or group changed without roles in the same change. For
        // example, a site change alone filters the roles, while a site change together with roles
        // skips it.
        if(diff != null && (diff.containsKey("site") || diff.containsKey("group")) && ! diff.containsKey("roles")){
            
            // Release Site or Group is changed, filtering the technicians of the associated roles
            releaseUtil.filterRoleTechsBySite(currentBean);
        }
        
        // Error 4021 on "assets" when the assets change and the user is not allowed to configure
        // them.
        if(diff != null && diff.containsKey("assets") && ! releaseAuthUtil.isAssetConfigurableForUser()){
            
            throw new SDPAPIException(4021, "assets");
        }
    }

    private void validateNullSite(Map<String, FieldDiff> diff, EntityBeanObject currentBean, Long userID) throws Exception{
        
        // No check when a site is already set, when the caller is the system user, or when the
        // current user is not a technician.
        if (!currentBean.isNull("site") || hdutil.getSystemUser().equals(userID) || !hdutil.isTechnician())
        {
            return;
        }

        // A null diff (an add) or a site change by a site-restricted technician without the
        // "ViewRequestsNotInAnySite" role gives error 4001 on "site".
        if (diff == null || diff.containsKey("site"))
        {
            if (HdServiceDeskUtil.getInstance().doesUserHaveSiteRestriction() && !hdutil.isUserContainsRole("ViewRequestsNotInAnySite", userID))
            {
                throw new SDPAPIException(4001, "site");
            }
        }
        
    }
    
    private void validateDateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception{
        
        // Created time cannot be given while adding a Release.
        if (diff == null && currentBean.getTrackedJSONKeys().contains("created_time"))
        {
            throw new SDPAPIException(4001, "created_time");
        }

        // Completed time cannot be given while adding a Release.
        if (diff == null && currentBean.getTrackedJSONKeys().contains("completed_time"))
        {
            throw new SDPAPIException(4001, "completed_time");
        }
        
        // Created time cannot be greater than current time.
        releaseUtil.validateGreaterEqualDate(null, "created_time", "api.validation.createdtime.currenttime", currentBean);

        // Completed time cannot be less than created time.
        releaseUtil.validateGreaterEqualDate("completed_time", "created_time", "api.validation.completedtime.createdtime", currentBean);

        // Scheduled end time cannot be less than scheduled start time.
        releaseUtil.validateGreaterEqualDate("scheduled_end_time", "scheduled_start_time", "api.validation.scheduledstart.scheduledend", currentBean);
    }
}
