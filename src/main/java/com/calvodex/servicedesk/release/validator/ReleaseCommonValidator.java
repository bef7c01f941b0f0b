/*
 * Validates the part of a release shared by all stages: its roles, plus the stage and status when
 * workflow-driven stages are enabled. validate checks roles on every call. It checks stage and
 * status only for a non-null diff that contains them. validateSubEntityDeletion removes the
 * deleted role entry from the release's roles array in place. If no remaining entry carries the
 * same role, it recomputes the missing mandatory role fields through getMandatoryViolatedFields,
 * using the template properties of the release's template. getMandatoryViolatedFields subtracts
 * the roles the user gave from the template's mandatory role set.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseCommonValidator extends ReleaseBaseValidator
{

    private static Logger logger = Logger.getLogger(ReleaseCommonValidator.class.getName());

    private static ReleaseCommonValidator releCommonValidator = null;

    public static ReleaseCommonValidator getInstance()
    {
        if (releCommonValidator == null)
        {
            releCommonValidator = new ReleaseCommonValidator();
        }
        return releCommonValidator;    
    }

    @Override
    public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception
    {
        // Roles are checked even when diff is null; only the workflow checks below need a diff.
        validateRoles(diff, currentBean);

        if(diff != null && ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(currentBean)){
            
            if(diff.containsKey("stage")){
                ReleaseUtil.getInstance().validateStageInWorkFlow(currentBean);
            }
            
            if(diff.containsKey("status")){
                ReleaseUtil.getInstance().validateStatusInWorkFlow(currentBean);
            }
        }
    }
    
    @Override
    public void validateSubEntityDeletion(EntityBeanObject releaseBean, APIRequest apiRequest, AuthInfo info) throws Exception
    {
        logger.log(Level.FINE, "Validating role entity deletion");

        // The array is taken from the bean and modified in place, so the mandatory check further
        // down sees the roles without the deleted entry.
        JSONArray roleArray = (JSONArray) releaseBean.get("roles");
        Long deletingEntityId = apiRequest.entityId;
        boolean isMandatoryCheckNeeded = false;

        int index = 0;
        while (index < roleArray.length())
        {
            JSONObject singleJson = roleArray.getJSONObject(index);
            Long id = singleJson.getLong("id");

            // Only the first entry whose id matches is removed; the loop then stops.
            if (id.equals(deletingEntityId))
            {
                roleArray.remove(index);
                Long associatedRoleID = singleJson.optJSONObject("role").optLong("id");
                // If another remaining entry still holds the same role, the mandatory state cannot
                // have changed and no check is needed.
                if(! ReleaseUtil.getInstance().checkRoleIDPresent(roleArray,associatedRoleID))
                {
                    isMandatoryCheckNeeded = true;
                }
                break;
            }
            index++;
        }

        if (isMandatoryCheckNeeded)
        {
            Long templateId = releaseBean.optJSONObject("template").optLong("id");
            HashMap templateProperties = ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(templateId);
            // Passes the common stage name and an empty default JSON; the override below reads
            // only the bean and the template properties.
            HashSet violatedFields = getMandatoryViolatedFields(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName(), releaseBean, apiRequest, templateProperties, new JSONObject());

            if (!violatedFields.isEmpty())
            {
                // Error 4001 lists every mandatory role key that is still missing.
                throw new SDPAPIException("api.validation.mandatory", 4001, new ArrayList(violatedFields));
            }
        }
    }

    private void validateRoles(Map<String, FieldDiff> diff, EntityBeanObject bean) throws Exception
    {
        logger.log(Level.FINE, "Validating Roles.");
        JSONArray userGivenRoles = null;
        // A full release bean supplies its roles through ReleaseUtil. A single
        // release_to_release_role bean is wrapped on its own. Any other entity name passes null to
        // validateandAddValuesForRoles.
        if (bean.getEntityOrRelationName().equals("release"))
        {
            userGivenRoles = ReleaseUtil.getInstance().getRolesUserArray(bean);
        }
        else if (bean.getEntityOrRelationName().equals("release_to_release_role"))
        {
            userGivenRoles = new JSONArray().put(bean);
        }
        ReleaseUtil.getInstance().validateandAddValuesForRoles(userGivenRoles, bean, false);
    }

    @Override
    public HashSet getMandatoryViolatedFields(String stagename, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties, JSONObject templateDefaultJSON) throws Exception
    {
        HashSet<String> mandatoryList = new HashSet<String>();
        HashMap templateMandatoryObj = (HashMap) templateProperties.get("LAYOUT_WISE_MANDATORY_FIELDS");
        // Template mandatory fields are grouped by layout; the "role" group holds keys such as
        // "roles.12".
        HashSet stagemandatoryFields = (HashSet) templateMandatoryObj.get("role");

        if (!ReleaseUtil.getInstance().getRolesUserArray(currentBean).isEmpty())
        {
            HashSet usrGivenRoles = new HashSet();
            JSONArray roles = ReleaseUtil.getInstance().getRolesUserArray(currentBean);
            EntityBeanObject rolesObj = null;
            String roleID = null;

            for (int k = 0; k < roles.length(); k++)
            {
                rolesObj = (EntityBeanObject) roles.get(k);
                roleID = rolesObj.optJSONObject("role").getString("id");
                // Builds keys in the same format as the template set, for example role id 12
                // becomes "roles.12".
                usrGivenRoles.add("roles." + roleID);
            }

            // Remove the user given roles from the template configured mandatory fields.
            stagemandatoryFields.removeAll(usrGivenRoles);

        }

        // For example, a template set {roles.12, roles.15} with role 12 given by the user leaves
        // {roles.15}.
        mandatoryList.addAll(stagemandatoryFields);

        return mandatoryList; 
    }

}
