/*
 * Decides whether the current user may create, edit, delete or view solution list-view filters,
 * and rewrites solution date criteria. isUserPermitted first requires technician status, the
 * ViewSolutions role and the Solutions module. For users without problem access it then rejects
 * filters whose criteria use problem_resolution, before sending each operation to ownership, scope
 * or SDAdmin checks. getModifiedDateFieldCriteria applies CustomFilterUtil's date rewrite with the
 * -1 unset values in EMPTYVALUESMAP and an empty time-difference list.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionFilterImpl extends DefaultFilterImpl {
    private static final Logger LOGGER = Logger.getLogger(SolutionFilterImpl.class.getName());
    private static final HashMap<String, Long> EMPTYVALUESMAP = new HashMap<>();
    static {
        EMPTYVALUESMAP.put("expiry_date", -1L);
        EMPTYVALUESMAP.put("review_date", -1L);
        EMPTYVALUESMAP.put("last_updated_time", -1L);
    }

    public SolutionFilterImpl(Entity entity, String module) {
        super(entity, module);
    }

    @Override
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
        boolean isAuthorized = false;
        try{
            // These three checks look at the current user rather than userID; failing any one
            // refuses every operation.
            if(!ServiceDeskUtil.getInstance().isTechnician() || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions") || !ServiceDeskUtil.getInstance().isModuleEnabled("Solutions")){
                return false;
            }
            // Users without problem access may not use or save filters on problem_resolution. The
            // stored filter's criteria are checked, and for add or update so is the incoming
            // list_view_filter input; a missing list_view_filter key throws and is caught below as
            // a refusal.
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems") || !ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
                if(filterDetails != null && filterDetails.has("criteria") && hasProblemField(filterDetails.getJSONArray("criteria"))){
                    return false;
                }

                if(operation.equals(FilterOperation.ADD_FILTER) || operation.equals(FilterOperation.UPDATE_FILTER)){
                    JSONObject input = APIContext.getAPIRequest().inputData.getInputJSON().getJSONObject("list_view_filter");
                    if((input.has("criteria") && hasProblemField(input.getJSONArray("criteria")))) {
                        return false;
                    }
                }
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception occurred when check for Module permission,User permission,'ViewSolution' Role --->", ex);
            return false;
        }
        switch (operation) {
            case CREATE_PUBLIC_FILTER:
            case CREATE_CLOSELY_SHARED_FILTER:
                isAuthorized = canCreatePublicFilter(userID);
                break;
            case ADD_FILTER:
                // Checks the current user's technician status; an exception leaves the operation
                // refused.
                try {
                    isAuthorized = ServiceDeskUtil.getInstance().isTechnician();
                }catch (Exception e){
                    LOGGER.log(Level.SEVERE,"Exception occurred when check for authorization--->",e);
                }
                break;
            case UPDATE_FILTER:
                // A default filter is judged by canUpdateDefaultFilter; other updates fall through
                // to the delete rules.
                if (isDefaultFilter(filterDetails)) {
                    isAuthorized = canUpdateDefaultFilter(filterDetails, userID);
                    break;
                }
            case DELETE_FILTER:
                boolean isPublicOrShared = filterDetails.optInt("scope") == CustomFilterUtil.PUBLIC.intValue() || filterDetails.optInt("scope") == CustomFilterUtil.CLOSELY_SHARED.intValue();
                // Default filters cannot pass here; owners can, and SDAdmins can for public or
                // closely shared filters.
                isAuthorized = !isDefaultFilter(filterDetails) && (isOwnFilter(userID, filterDetails) || (isPublicOrShared && canCreatePublicFilter(userID)));
                break;
            case SHOW_ALL:
                // Only active filters go on to the view checks below.
                if (!isActiveFilter(filterDetails)) {
                    return false;
                }
            case VIEW_FILTER:
                if (filterDetails != null) {
                    if(isAdvancedSearch(filterDetails)){
                        break;
                    }
                    // Technicians see their own filters and those in their scope; non-technicians
                    // see only closely shared filters that list them in shared_to.
                    if(isTechnician(userID)){
                        isAuthorized = isOwnFilter(userID, filterDetails) || isFilterInUserScope(userID,filterDetails);
                        break;
                    } else if (filterDetails.getInt("scope") == CustomFilterUtil.CLOSELY_SHARED.intValue()) {
                        try {
                            isAuthorized = isViewSharedForUser(filterDetails.optString("internal_name"), filterDetails.optJSONArray("shared_to"), userID);
                        } catch (Exception e) {
                            isAuthorized = false;
                        }
                    }
                    break;
                }
                // A null filterDetails passes once the checks above have succeeded.
                isAuthorized = true;
                break;
            default:
                break;
        }
        return isAuthorized;
    }

    /**
     * The role check does not take userID; exceptions are logged at FINE and refuse.
     */
    protected boolean canCreatePublicFilter(Long userID) {
        boolean isAllowed = false;
        try {
            isAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Exception occurred when check for authorization--->", ex);
        }
        return isAllowed;
    }

    /**
     * Ownership means created_by.id equals userId; a missing created_by never matches.
     */
    protected boolean isOwnFilter(Long userId, JSONObject filterDetails) {
        Long createdBy = (filterDetails.optJSONObject("created_by") != null) ? Long.valueOf(filterDetails.optJSONObject("created_by").optLong("id")) : null;
        boolean isOwn = userId.equals(createdBy);
        return isOwn;
    }

    /**
     * A single JSONObject is returned rewritten but not wrapped in an array, and an array is
     * rewritten element by element; no created_time bound is added. Any other input, or any
     * exception, returns filterCriteria unchanged.
     */
    public static Object getModifiedDateFieldCriteria(Object filterCriteria,Entity entity){
        try{
            if(filterCriteria != null && filterCriteria instanceof JSONObject){
                JSONObject origCriteria = (JSONObject) filterCriteria;
                return CustomFilterUtil.modifyDateFieldCriteria(origCriteria,entity, EMPTYVALUESMAP, new ArrayList<>());
            }else if(filterCriteria != null && filterCriteria instanceof JSONArray){
                JSONArray critToRet = new JSONArray();
                int filterCriteriaLen = ((JSONArray)filterCriteria).length();
                for(int i = 0 ; i < filterCriteriaLen ; i++){
                    JSONObject fieldCrit = ((JSONArray) filterCriteria).getJSONObject(i);
                    critToRet.put(CustomFilterUtil.modifyDateFieldCriteria(fieldCrit,entity, EMPTYVALUESMAP, new ArrayList<>()));
                }
                return critToRet;
            }else{
                return filterCriteria;
            }
        }catch (Exception e){
            return filterCriteria;
        }

    }

    /**
     * Each element must be a JSONObject; any other element type throws ClassCastException, which
     * isUserPermitted catches as a refusal. An empty array gives false.
     */
    public boolean hasProblemField(JSONArray criteriaArr){
        for (Object criteria : criteriaArr) {
            JSONObject criteriaObj = (JSONObject) criteria;
            if (criteriaObj.optString("field").equals("problem_resolution")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The AllSolutions, ApprovedSolutions and ExpiredSolutions views are locked; any other default
     * filter may be updated by an SDAdmin.
     */
    protected boolean canUpdateDefaultFilter(JSONObject filterDetails, Long userID) {
        String internalName = filterDetails.optString("name");
        if ("AllSolutions".equals(internalName) || "ApprovedSolutions".equals(internalName) || "ExpiredSolutions".equals(internalName)) {
            return false;
        }
        return canCreatePublicFilter(userID);
    }

    /**
     * Compares the given user's type with Technician, ignoring case; any failure, including a null
     * type, yields false.
     */
    private boolean isTechnician(Long userId){
        boolean isTechnician = false;
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            if (userType.equalsIgnoreCase("Technician")) {
                isTechnician = true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred when check for authorization--->", ex);
        }
        return isTechnician;
    }
}
