/*
 * Decides, per filter operation, whether a user may create, edit, delete or view request list-view
 * filters, and rewrites request filter criteria before use. isUserPermitted first checks the
 * ViewRequests role and the Requests module, then sends each operation to helpers that compare the
 * filter's created_by id with the user or check the SDAdmin role; an id of 1 marks a default
 * filter. getModifiedDateFieldCriteria rewrites date criteria using the two static field tables.
 * appendCreatedTimeCriteria may then add a created_time lower bound for users who are not listed
 * as privileged, but only when the config flag read at class load is true.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestFilterImpl extends DefaultFilterImpl {
    private static Long minusOne = Long.valueOf(-1L);

    // Logger must be ready before the flag below is computed, as that lookup may log.
    private static final Logger LOGGER = Logger.getLogger(RequestFilterImpl.class.getName());
    /**
     * Evaluated once when the class loads, so a later change to the is_enabled config row has no
     * effect here until the class is loaded again.
     */
    private static final Boolean IS_LIST_VIEW_FILTER_FIX_ENABLED = isListViewFilterFixEnabled();

    /**
     * Maps a date field name to the stored value that means the date is unset: due_by_time and
     * first_response_due_by_time use -1, and the rest use 0. getModifiedDateFieldCriteria passes
     * it to CustomFilterUtil.modifyDateFieldCriteria.
     */
    private static HashMap<String, Long> dateFieldEmptyValuesMap = new HashMap<>();;
    /**
     * Field names handed to modifyDateFieldCriteria as a list separate from the date fields above.
     */
    private static ArrayList<String> timeDiffTypeFields = new ArrayList<>();;
    static {
        dateFieldEmptyValuesMap.put("due_by_time", -1L);
        dateFieldEmptyValuesMap.put("first_response_due_by_time", -1L);
        dateFieldEmptyValuesMap.put("completed_time", 0L);
        dateFieldEmptyValuesMap.put("resolved_time", 0L);
        dateFieldEmptyValuesMap.put("responded_time", 0L);
        dateFieldEmptyValuesMap.put("last_updated_time", 0L);
        dateFieldEmptyValuesMap.put("ola_due_by_time", 0L);
        dateFieldEmptyValuesMap.put("cancel_requested_time", 0L);
        timeDiffTypeFields.add("time_elapsed");
        timeDiffTypeFields.add("onhold_time");
        timeDiffTypeFields.add("age_after_sla_response_violation");
        timeDiffTypeFields.add("age_after_violation");
        timeDiffTypeFields.add("total_unassigned_time");
    }

    public RequestFilterImpl(Entity entity, String module) {
        super(entity, module);
    }
    /**
     * The role check does not take userID; an exception is logged at FINE and yields false.
     */
    protected boolean canCreatePublicFilter(Long userID) {
        boolean isAllowed = false;
        try {
            isAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Exception occurred when check for authorization--->" + ex);
        }
        return isAllowed;
    }
    /**
     * Every operation is refused if the user lacks the ViewRequests role or the Requests module is
     * disabled, and also if either check throws.
     */
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
        boolean isAuthorized = false;
        try {
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userID) || !ServiceDeskUtil.getInstance().isModuleEnabled("Requests")){
                return isAuthorized;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred when check for Module permission and 'ViewRequests' Role --->" + ex);
            return isAuthorized;
        }
        switch (operation) {
            case CREATE_PUBLIC_FILTER:
            case CREATE_CLOSELY_SHARED_FILTER:
                isAuthorized = canCreatePublicFilter(userID);
                break;
            case ADD_FILTER:
                isAuthorized = isTechnician(userID);
                break;
            case UPDATE_FILTER:
                // A default filter is judged by canUpdateDefaultFilter; any other update falls
                // through to the delete rules below.
                if (isDefaultFilter(filterDetails)) {
                    isAuthorized = canUpdateDefaultFilter(filterDetails, userID);
                    break;
                } 
            case DELETE_FILTER:
                boolean isPublicOrShared = filterDetails.optInt("scope") == CustomFilterUtil.PUBLIC.intValue() || filterDetails.optInt("scope") == CustomFilterUtil.CLOSELY_SHARED.intValue();
                // Default filters can never pass here; otherwise the owner may act, and an SDAdmin
                // may also act on a public or closely shared filter.
                isAuthorized = !isDefaultFilter(filterDetails) && (isOwnFilter(userID, filterDetails) || (isPublicOrShared && canCreatePublicFilter(userID)));
                break;
            case SHOW_ALL:
                // An inactive filter is refused outright, and an active one falls through to the
                // VIEW_FILTER checks.
                if (!isActiveFilter(filterDetails)) {
                    return false;
                }
            case VIEW_FILTER:
                if (filterDetails != null) {
                    // Advanced search filters leave isAuthorized false.
                    if(isAdvancedSearch(filterDetails)){
                        break;
                    }
                    if (isDefaultFilter(filterDetails)) {
                        // A default filter is viewable when its name is among the default views,
                        // whatever the user type.
                        return isTheDefaultViewAllowedForUser(filterDetails);
                    }else if(isTechnician(userID)){
                        isAuthorized = isOwnFilter(userID, filterDetails) || isFilterInUserScope(userID, filterDetails);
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
                // A null filterDetails is permitted once the role and module checks above have
                // passed.
                isAuthorized = true;
                break;
            default:
                break;
        }
        return isAuthorized;
    }

    /**
     * Two default views, Open_System and All_Pending_Requester, are locked; any other default view
     * the user may see can be updated by an SDAdmin.
     */
    protected boolean canUpdateDefaultFilter(JSONObject filterDetails, Long userID) {
        if (isTheDefaultViewAllowedForUser(filterDetails)){
            String internalName = filterDetails.optString("name");
            if (internalName.equals("Open_System") || internalName.equals("All_Pending_Requester")) {
                return false;
            }
            return canCreatePublicFilter(userID);
        }
        return false;
            
    }
    /**
     * Fetches the default view map and checks whether filterDetails.name is one of its keys; a
     * failed lookup or a null map gives false.
     */
    protected boolean isTheDefaultViewAllowedForUser(JSONObject filterDetails){
        String internalName = filterDetails.optString("name");
        try{
            TreeMap filterMap = null;
            try {
                filterMap = WorkOrderUtil.getInstance().getDefaultViews(null,false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            ArrayList<String> allowedFiltersList = (ArrayList) filterMap.keySet().stream().collect(Collectors.toList());
            if (allowedFiltersList.contains(internalName)) {
                return true;
            }
            return false;

        }catch(Exception e){
            return false;
        }
    }

    /**
     * Compares the user's type with Technician, ignoring case; a failed lookup, including a null
     * type, is logged and counts as not a technician.
     */
    private boolean isTechnician(Long userId){
        boolean isTechnician = false;
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            if (userType.equalsIgnoreCase("Technician")) {
                isTechnician = true;
            } 
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred when check for authorization--->" + ex);
        }
        return isTechnician;
    }

    /**
     * Passes the filter's name to getCriteriaForPendingViews; returns null when filterDetails is
     * null, when name is absent or when the lookup throws.
     */
    public Object getDynamicFilterCriteria(JSONObject filterDetails, Long userID){
        Criteria viewCriteria = null;
        try{
            if (filterDetails != null) {
                String name = filterDetails.getString("name");
                viewCriteria = WorkOrderAPIUtil.getInstance().getCriteriaForPendingViews(name,userID);

            } 
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "Exception occurred on getting criteria for pending views--->" + ex);
        }
        return viewCriteria;
    }

    /**
     * A filter is a default one exactly when created_by.id is 1; a missing created_by gives null,
     * and a created_by without an id reads as 0, so neither matches.
     */
    protected boolean isDefaultFilter(JSONObject filterDetails) {
        Long defaultVal = Long.valueOf(1L);
        Long createdBy = (filterDetails.optJSONObject("created_by") != null) ? Long.valueOf(filterDetails.optJSONObject("created_by").optLong("id")) : null;
        boolean isDef = defaultVal.equals(createdBy);
        return isDef;
    }
    
    /**
     * Matches created_by.id against userId; userId must not be null, because equals is called on
     * it.
     */
    protected boolean isOwnFilter(Long userId, JSONObject filterDetails) {
        Long createdBy = (filterDetails.optJSONObject("created_by") != null) ? Long.valueOf(filterDetails.optJSONObject("created_by").optLong("id")) : null;
        boolean isOwn = userId.equals(createdBy);
        return isOwn;
    }

    /**
     * A single JSONObject is rewritten and wrapped in a one-element array, and an array has each
     * element rewritten into a new array, so both shapes return a JSONArray that may carry the
     * appended created_time bound. Any other input, or any exception on the way, returns
     * filterCriteria unchanged, without the bound.
     */
    public static Object getModifiedDateFieldCriteria(Object filterCriteria,Entity entity,Boolean isFromSearchCriteria,JSONObject filterBy){
        try{
            if(filterCriteria != null && filterCriteria instanceof JSONObject){
                JSONObject origCriteria = (JSONObject) filterCriteria;
                JSONObject criteria = CustomFilterUtil.modifyDateFieldCriteria(origCriteria,entity, dateFieldEmptyValuesMap, timeDiffTypeFields);
                JSONArray critToRet = new JSONArray();
                critToRet.put(criteria);
                return appendCreatedTimeCriteria(critToRet,isFromSearchCriteria,filterBy);
            }else if(filterCriteria != null && filterCriteria instanceof JSONArray){
                JSONArray critToRet = new JSONArray();
                int filterCriteriaLen = ((JSONArray)filterCriteria).length();
                for(int i = 0 ; i < filterCriteriaLen ; i++){
                    JSONObject fieldCrit = ((JSONArray) filterCriteria).getJSONObject(i);
                    critToRet.put(CustomFilterUtil.modifyDateFieldCriteria(fieldCrit,entity, dateFieldEmptyValuesMap, timeDiffTypeFields));
                }
                return appendCreatedTimeCriteria(critToRet,isFromSearchCriteria,filterBy);
            }else{
                return filterCriteria;
            }
        }catch (Exception e){
            return filterCriteria;
        }

    }

    /**
     * For non-privileged users, adds at most one created_time criterion to critToRet in place.
     * Search criteria always get it; a list view gets it only when the filter is custom or its
     * internal name is one of the four listed views. For example, filterBy {"name":"All_Requests"}
     * resolves to an ID, is not custom, maps back to All_Requests and so gets the bound.
     */
    private static JSONArray appendCreatedTimeCriteria(JSONArray critToRet, Boolean isFromSearchCriteria, JSONObject filterBy) throws Exception{
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(!isPrivilegedUser(apiRequest.userId)){
            if(isFromSearchCriteria){
                critToRet.put(getCreatedTimeCriteria());
            }else if(filterBy != null){
                Long filterID = null;
                // With no id given, the name is resolved to an ID through CustomFilterUtil; a
                // blank or null result leaves filterID null, and nothing is appended.
                if(!filterBy.has("id") && filterBy.has("name")){
                    String filterName = filterBy.getString("name");
                    if(filterName != null && !filterName.trim().isEmpty()){

                        String filterIDString = CustomFilterUtil.getInstance().getFilterIDFromName("request", filterName);
                        if(filterIDString != null && !filterIDString.trim().isEmpty()){
                            filterID = Long.valueOf(filterIDString);
                        }
                    }
                }else if(filterBy.has("id")){
                    // The id may arrive as a number or a string, so it is read through toString
                    // before parsing. A non-numeric value throws, and getModifiedDateFieldCriteria
                    // then returns its input unchanged.
                    String filterIDString = (filterBy.get("id")).toString();
                    if(filterIDString != null && !filterIDString.trim().isEmpty()){
                        filterID = Long.valueOf(filterIDString);
                    }
                }
                if(filterID != null){
                    if(isCustomFilter(filterID)){
                        critToRet.put(getCreatedTimeCriteria());
                    }else{
                        String filterName = CustomFilterUtil.getInstance().getInternalNameForFilterID("request",filterID);
                        ArrayList<String> defaultTableNames = new ArrayList<>();
                        defaultTableNames.add("All_Requests");
                        defaultTableNames.add("Requests_All");
                        defaultTableNames.add("All_Completed");
                        defaultTableNames.add("Completed_All");
                        if(defaultTableNames.contains(filterName)){
                            critToRet.put(getCreatedTimeCriteria());
                        }
                    }
                }
            }
        }
        return critToRet;
    }

    private static Boolean isCustomFilter(Long filterID) throws Exception {
        JSONObject filterDetails = CustomFilterUtil.getInstance().getFilterInfo("request", filterID);
        // A missing created_by maps to -1, and id 1 marks a default filter, so neither counts as
        // custom; a created_by without an id reads as 0 and counts as custom.
        Long createdBy = (filterDetails.optJSONObject("created_by") != null) ? filterDetails.optJSONObject("created_by").optLong("id") : -1L;
        return createdBy != -1L && !createdBy.equals(1L);
    }

    /**
     * Builds an ANDed created_time greater-than condition whose cutoff is the current time minus a
     * fixed offset in milliseconds, so each call gives a fresh cutoff.
     */
    public static JSONObject getCreatedTimeCriteria() {
        JSONObject createdTimeCriteria = new JSONObject();
        createdTimeCriteria.put("field","created_time");
        createdTimeCriteria.put("logical_operator","and");
        createdTimeCriteria.put("condition", Operation.Conditions.GT);
        createdTimeCriteria.put("value",System.currentTimeMillis() - 7889400000l);
        return createdTimeCriteria;
    }

    public static Boolean isPrivilegedUser(Long userID) throws Exception{
        // With the flag off, every user counts as privileged, so no created_time bound is ever
        // added.
        if(!IS_LIST_VIEW_FILTER_FIX_ENABLED){
            return true;
        }
        // The parsed ID list is cached under this key with a GlobalConfig tag, so the config row
        // is read only on a cache miss.
        ArrayList<String> priviledgedUSer = (ArrayList<String>) CacheUtil.getFromCache("REQUEST_LIST_VIEW_PRIVILEGED_USER");
        if(priviledgedUSer == null){
            priviledgedUSer = new ArrayList<>();
            // PARAMVALUE holds comma-separated user IDs: "5, 12" becomes ["5","12"] after
            // trimming, and user 12 then matches through toString. If the row is absent, an empty
            // list is cached and no user is privileged.
            Row row = GlobalConfigUtil.getInstance().getGlobalConfigRow("request_list_view_time_criteria", "privileged_user_ids");
            if(row != null){
                String userIDS =  row.getString("PARAMVALUE");
                String[] items = userIDS.split(",");
                priviledgedUSer = new ArrayList<>();
                for (String item: items) {
                    priviledgedUSer.add(item.trim());
                }
            }
            CacheUtil.addToCache("REQUEST_LIST_VIEW_PRIVILEGED_USER", priviledgedUSer, Arrays.asList(new String[] {"GlobalConfig"}));
        }
        if(priviledgedUSer.contains(userID.toString())) {
            return true;
        }
        return false;
    }

    /**
     * True only when the is_enabled row exists and its PARAMVALUE reads true ignoring case, per
     * Boolean.valueOf; a failed lookup is logged and gives false.
     */
    public static Boolean isListViewFilterFixEnabled() {
        Row row = null;
        try {
            row = GlobalConfigUtil.getInstance().getGlobalConfigRow("request_list_view_time_criteria", "is_enabled");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error occurred on getting the GlobalConfig Row");
            e.printStackTrace();
            return false;
        }
        if(row != null) {
            Boolean paramValue = Boolean.valueOf(row.getString("PARAMVALUE"));
            if(null != paramValue && paramValue.equals(Boolean.TRUE))
                return true;
        }
        return false;
    }
}
