/*
 * Hides the active, expired and canceled backup-approver filters from users who hold none of the
 * SDAdmin, SDSiteAdmin or SDCo-ordinator roles, then applies the inherited scope check to whatever
 * filters are left.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class BackupApproverFilterImpl extends DefaultFilterImpl {

    public BackupApproverFilterImpl(Entity entity, String module) {
        super(entity, module);
    }

    private static final List<String> UN_AUTHORISED_FILTERS = new ArrayList<>(Arrays.asList("active_backup_approvers","expired_backup_approvers","canceled_backup_approvers"));

    @Override
    protected boolean isFilterInUserScope(Long userId, JSONObject filterDetails) {
        try {
            boolean isOperationPermitted = ServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"SDAdmin", "SDSiteAdmin", "SDCo-ordinator"}, userId, false);
            if(!isOperationPermitted) {
                String internalName = filterDetails.getString("name");
                if(UN_AUTHORISED_FILTERS.contains(internalName)) {
                    return false;
                }
            }
        } catch (Exception e) {
            // A failed role lookup or a filter without a name counts as out of scope, so the
            // filter is hidden rather than shown.
            return false;
        }
        return super.isFilterInUserScope(userId,filterDetails);
    }
}
