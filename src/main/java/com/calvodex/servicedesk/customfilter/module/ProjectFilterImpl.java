/*
 * Gates project list filters on project permissions. Creating a public filter needs the
 * ViewAllProjects permission, and every operation first needs access to the projects tab; adding a
 * filter then needs canUserViewAnyProject to hold, while other operations defer to the inherited
 * check. getDynamicFilters returns a fresh JSON entry with id "0" and a display-name resource key.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProjectFilterImpl extends DefaultFilterImpl {

    public ProjectFilterImpl(Entity entity, String module) {
        super(entity, module);
    }

    private static final Logger LOGGER = Logger.getLogger(ProjectFilterImpl.class.getName());


    public JSONObject getDynamicFilters() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", "0");
        jsonObject.put("display_name", "sdp.admin.projectroles.allowallprojects");
        return jsonObject;
    }

    protected boolean canCreatePublicFilter(Long userID) {
        // Starts false, so a logged exception from the permission lookup denies creation.
        boolean canCreate = false;
        try {
            canCreate = ProjectPermissionUtil.getInstance().isUserPermittedTo(userID, "ViewAllProjects", null, null, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
        }
        return canCreate;
    }

    @Override
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
        // Starts denied, so a user without projects-tab access, or any exception logged below,
        // yields false.
        boolean isAuthorized = false;
        try {
            if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab(userID)) {
                if (FilterOperation.ADD_FILTER.equals(operation)) {
                    isAuthorized = ProjectPermissionUtil.getInstance().canUserViewAnyProject(userID);
                } else {
                    isAuthorized = super.isUserPermitted(userID, operation, filterDetails);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
        }
        return isAuthorized;
    }
}
