/*
 * Narrows which approval list filters a user may see and reorders the filter list for display.
 * isUserPermitted vetoes the change, release and purchase pending-approval filters only on the
 * SHOW_ALL operation and otherwise defers to the inherited check, while finaliseFiltersListForUser
 * only rearranges an array that has already been chosen.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.contract.internal.ContractAuditService;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalFilterImpl extends DefaultFilterImpl {

    public ApprovalFilterImpl(Entity entity, String module) {
        super(entity, module);
    }

    @Override
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
        // Any exception here, including a filter JSON without a name, skips these checks and falls
        // through to the inherited permission check.
        try {
            String filterName = filterDetails.getString("name");
            if ("SHOW_ALL".equals(operation.name())) {
                if (filterName.equals("my_change_pending_approvals") && (!(ContractAuditService.sdpBridge.toAccessChangeModule()) || (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")))) {
                    return false;
                } else if (filterName.equals("my_release_pending_approvals") && (!(ContractAuditService.sdpBridge.toAccessReleaseModule()) || !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))) {
                    return false;
                } else if (filterName.equals("my_purchase_pending_approvals") && (((!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) && MultiLevelApprovalUtil.getInstance().getPendingApprovalsCountForUser(userID, filterName) == 0) || !ServiceDeskUtil.getInstance().isModuleEnabled("Purchase"))) {
                    return false;
                }
            }
        } catch (Exception e) {

        }
        return super.isUserPermitted(userID, operation, filterDetails);
    }

    public JSONArray finaliseFiltersListForUser(JSONArray filters, Long userID) {
        JSONArray result = new JSONArray();
        if(filters.length() > 0) {
            result.put(filters.get(0));
        }
        // Keep the first filter, then the filters from index 5 on, and move filters 1 to 4 to the end.
        for(int i = 5; i < filters.length(); i++) {
            result.put(filters.get(i));
        }
        // For eight filters the result is 0,5,6,7,1,2,3,4; with five or fewer the order stays as
        // given, and an empty input gives an empty array.
        for(int i = 1; i < Math.min(filters.length(), 5); i++) {
            result.put(filters.get(i));
        }
        return result;
    }
}
