/*
 * Applies change-module rules to list view filters and serves the stored default change filter.
 * Public filters need the SDChangeManager or SDAdmin role, users without common change operations
 * lose five broad change filters, and the all_changes and all_my_changes filters cannot be
 * updated. The two static handlers share the CHANGE_VIEW preference: the set handler stores a
 * filter ID, and the get handler reads it back, falling back to one of those two filters when the
 * stored ID is not a known change filter.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChangeModuleCustomFilter extends DefaultFilterImpl {

    public ChangeModuleCustomFilter(Entity entity, String module) {
        super(entity, module);
    }

    protected boolean canCreatePublicFilter(Long userID) {
        try {
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager", userID) ||  ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID)) {
                return true;
            }
        } catch (Exception e) {
            // A failed role lookup is printed and then denies creation.
            e.printStackTrace();
        }
        return false;
    }

    private static final List<String> UN_AUTHORISED_FILTERS_FOR_REQUESTER = new ArrayList<>(Arrays.asList("all_changes","closed_changes","open_changes","unassigned_changes","approved_changes"));

    @Override
    protected boolean isFilterInUserScope(Long userId, JSONObject filterDetails) {
        try {
            boolean isOperationPermitted = AccessTheChange.getInstance().isCommonOperationsAllowed();
            if(!isOperationPermitted) {
                String internalName = filterDetails.getString("name");
                if(UN_AUTHORISED_FILTERS_FOR_REQUESTER.contains(internalName)) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Exceptions, such as a filter without a name, hide the filter.
            return false;
        }
        return super.isFilterInUserScope(userId,filterDetails);
    }

    public static APIResult handleSetFilterOperation(APIRequest apiRequest) throws Exception {
        if(!AccessTheChange.getInstance().toAccessChangeModule()){
            throw new SDPAPIException(4002);
        }
        // Only the first id parameter is used; a value that is not a whole number makes
        // Long.valueOf throw NumberFormatException before anything is stored.
        String[] params = apiRequest.inputData.getParams().get("id");
        Long filterId = Long.valueOf(params[0]);
        // The preference is keyed by the account ID from ServiceDeskUtil rather than by any ID
        // taken from the request.
        ServiceDeskUtil.getInstance().setUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "CHANGE_VIEW", filterId);
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("list_view_filter");
        EntityMessages message = new EntityMessages();
        response.addMessages(message);
        APIResult apiResult = new APIResult(response);
        return apiResult;
    }

    public static APIResult handleGetFilterOperation(APIRequest apiRequest) throws Exception {
        if(!AccessTheChange.getInstance().toAccessChangeModule()){
            throw new SDPAPIException(4002);
        }
        Long accountId = ServiceDeskUtil.getInstance().getAccountId();
        String filterId = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "CHANGE_VIEW");
        Map statusMap = CustomFilterUtil.getInstance().getFilterAsMap("change");
        // An ID that is not a key of the change filter map is discarded, which sends control to
        // the default choice below.
        if(!statusMap.containsKey(filterId)) {
            filterId = null;
        }
        if(filterId == null) {
            boolean isOperationPermitted = AccessTheChange.getInstance().isCommonOperationsAllowed();
            // Users allowed common change operations get all_changes, others all_my_changes, which
            // is not in the list isFilterInUserScope hides from them.
            filterId = isOperationPermitted ? CustomFilterUtil.getInstance().getFilterIDFromName("change", "all_changes") : CustomFilterUtil.getInstance().getFilterIDFromName("change", "all_my_changes");
        }
        JSONObject filterDetails = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("list_view_filter"), Long.valueOf(filterId));
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("list_view_filter");
        response.setData(filterDetails);
        APIResult apiResult = new APIResult(response);
        return apiResult;
    }

    @Override
    protected boolean canUpdateDefaultFilter(JSONObject filterDetails, Long userID) {
        String internalName = filterDetails.optString("name");
        // These two are the fallbacks handleGetFilterOperation picks, and they are never passed on
        // to the inherited check.
        if("all_changes".equals(internalName) || "all_my_changes".equals(internalName)){
            return false;
        } else {
            return super.canUpdateDefaultFilter(filterDetails, userID);
        }
    }
}
