/*
 * Decides what task filters may do and which choices they offer, on top of DefaultFilterImpl. The
 * permission check runs the base check first and then only narrows the result. Public filter
 * creation is limited to admin roles. The associated_entity field gets a choice list that depends
 * on the caller's permissions, and every other field is handled by the base class.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskFilterImpl extends DefaultFilterImpl{
    
    @Override
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
     	// The base check must pass first, so this override can only turn a permitted user away and
     	// never admit one the base class rejected.
     	boolean isAuthorized = super.isUserPermitted(userID, operation, filterDetails);
    	if (isAuthorized) {
    		try {
		    	// Viewing and show-all need nothing beyond the base check. Every other operation
		    	// needs a technician or a user holding ViewAllProjects.
		    	if (operation.equals(FilterOperation.VIEW_FILTER) || operation.equals(FilterOperation.SHOW_ALL)) {
		    		return true;
		    	}
				return ServiceDeskUtil.getInstance().isTechnician() || ProjectPermissionUtil.getInstance().isUserPermittedTo(userID, "ViewAllProjects", null, null, null);
    		} catch (Exception e) {
    			// If a lookup throws, the result stays true here, because this branch is reached
    			// only after the base check passed.
    			return isAuthorized;
    		}
    	}
    	return isAuthorized;
    }
    
    public TaskFilterImpl(Entity entity, String module) {
        super(entity, module);
    }
    
    protected boolean canCreatePublicFilter(Long userId) {
        boolean isAdmin = false;
        try {
            // The role lookup is done for the given userId, and a failed lookup leaves isAdmin
            // false, so the user is refused.
            isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"SDAdmin", "SDSiteAdmin"},userId, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAdmin;
    }
    
    public JSONObject getDynamicFilters() {
        JSONObject jsonObject = new JSONObject();
        // The display name is stored as the i18n key itself and is not translated here, unlike the
        // values in getDynamicValues.
        jsonObject.put("id", "0");
        jsonObject.put("display_name", "common.alltasks");
        return jsonObject;
    }
    
    @Override
    public JSONArray getDynamicValues(Field field) {
    	 // Entries are added in a fixed order: general always comes first, and each later entry is
    	 // added only if its permission check passes. If a call throws partway through, the
    	 // entries added so far are still returned.
    	 if ("associated_entity".equals(field.getName())) {
    		 JSONArray values = new JSONArray();
    		 try {
    			JSONObject jsonObject = new JSONObject();
    			jsonObject.put("id", "general");
    			jsonObject.put("name", SDPAPIUtil.getI18NString("sdp.admin.settings.general"));
    			values.put(jsonObject);
				if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
					JSONObject projectJSON = new JSONObject();
					projectJSON.put("id", "project");
					projectJSON.put("name", SDPAPIUtil.getI18NString("sdp.project.heading.project"));
					JSONObject milestoneJSON = new JSONObject();
					milestoneJSON.put("id", "milestone");
					milestoneJSON.put("name", SDPAPIUtil.getI18NString("sdp.project.heading.milestone"));
					values.put(projectJSON);
					values.put(milestoneJSON);
				}
				if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && AccessTheChange.getInstance().toAccessChangeModule()) {
					JSONObject change = new JSONObject();
					change.put("id", "change");
					change.put("name", SDPAPIUtil.getI18NString("common.change"));
					values.put(change);
				}
				// Release is left out under an SCP license, even for users with the ViewReleases
				// role.
				if (!ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases")) {
					JSONObject release = new JSONObject();
					release.put("id", "release");
					release.put("name", SDPAPIUtil.getI18NString("common.release"));
					values.put(release);
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
					JSONObject request = new JSONObject();
					request.put("id", "request");
					request.put("name", SDPAPIUtil.getI18NString("sdp.request.requesttab"));
					values.put(request);
				}
				if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")){
					JSONObject problem = new JSONObject();
					problem.put("id", "problem");
					problem.put("name", SDPAPIUtil.getI18NString("sdp.problem.problemtab"));
					values.put(problem);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    		 return values;
    	 }
    	 // Fields other than associated_entity keep the base class's values.
    	 return super.getDynamicValues(field);
    }

}
