/*
 * Decides filter permissions from the JSON form of a filter (created_by, scope, shared_to,
 * is_active, name) and turns a filter's criteria array into Criteria on the columns of the
 * entity's fields. isUserPermitted sends each FilterOperation to small protected checks, which
 * subclasses can override one at a time; for example, canUpdateDefaultFilter defaults to the admin
 * check of canCreatePublicFilter. getFilterCriteria builds Criteria recursively, with toCriteria
 * mapping one condition and value to a query operator. An instance is made for one entity and
 * module and holds no other state.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.accesscontrol.SDAccessControlManager;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default rules for list view filters of a module: who may add, change, delete, view or list a
 * filter, and how a stored filter definition becomes Criteria on the module's tables. Modules
 * extend it and override the single rules they change.
 */
public class DefaultFilterImpl {
    private static final Logger LOGGER = Logger.getLogger(DefaultFilterImpl.class.getName());
    /** Filters created by this user id are the shipped default filters. */
    protected static final Long DEFAULT_FILTER_OWNER = Long.valueOf(1L);

    /**
     * Gives the field-to-column mapping used by getFilterCriteria; module is kept for subclasses
     * and is not read by this class.
     */
    protected Entity entity;
    protected String module;

    public DefaultFilterImpl(Entity entity, String module) {
        this.entity = entity;
        this.module = module;
    }

    /**
     * Null filterDetails means no stored filter, as passed for the module's run-time filter:
     * update and delete are then refused, while view and list are granted.
     */
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
        switch (operation) {
            case CREATE_PUBLIC_FILTER:
            case CREATE_CLOSELY_SHARED_FILTER:
                return canCreatePublicFilter(userID);
            case ADD_FILTER:
                return isTechnicianUser(userID);
            case UPDATE_FILTER:
                // Default filters skip the owner and scope rules and rely only on
                // canUpdateDefaultFilter; other filters may be changed by their owner or, when
                // public or shared, by an administrator.
                if (filterDetails != null && isDefaultFilter(filterDetails)) {
                    return canUpdateDefaultFilter(filterDetails, userID);
                }
                return filterDetails != null && (isOwnFilter(userID, filterDetails) || (isPublicOrShared(filterDetails) && canCreatePublicFilter(userID)));
            case DELETE_FILTER:
                // Default filters can never be deleted, whoever asks.
                return filterDetails != null && !isDefaultFilter(filterDetails)
                        && (isOwnFilter(userID, filterDetails) || (isPublicOrShared(filterDetails) && canCreatePublicFilter(userID)));
            case SHOW_ALL:
                // Inactive filters are hidden from the list; otherwise this case has no break and
                // continues with VIEW_FILTER's checks.
                if (filterDetails != null && !isActiveFilter(filterDetails)) {
                    return false;
                }
            case VIEW_FILTER:
                if (filterDetails == null) {
                    return true;
                }
                // The advanced search pseudo filter is refused before any ownership or scope rule
                // is applied, even for its owner.
                if (isAdvancedSearch(filterDetails)) {
                    return false;
                }
                return isOwnFilter(userID, filterDetails) || isFilterInUserScope(userID, filterDetails);
            default:
                return false;
        }
    }

    private boolean isPublicOrShared(JSONObject filterDetails) {
        // A missing scope reads as 0, the private scope.
        int scope = filterDetails.optInt("scope");
        return scope == CustomFilterUtil.PUBLIC.intValue() || scope == CustomFilterUtil.CLOSELY_SHARED.intValue();
    }

    private boolean isTechnicianUser(Long userID) {
        try {
            // Any failure looking up the user type denies the operation.
            return "Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "User type lookup failed for " + userID, e);
            return false;
        }
    }

    /** Public and shared filters are for administrators. */
    protected boolean canCreatePublicFilter(Long userID) {
        try {
            return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Role lookup failed for " + userID, e);
            return false;
        }
    }

    protected boolean canUpdateDefaultFilter(JSONObject filterDetails, Long userID) {
        return canCreatePublicFilter(userID);
    }

    /**
     * Default and public filters are in every user's scope, shared filters in the scope of the users
     * and groups they are shared to, private filters only in their owner's.
     */
    protected boolean isFilterInUserScope(Long userId, JSONObject filterDetails) {
        // Checked first, so a default filter is visible whatever scope it is stored with.
        if (isDefaultFilter(filterDetails)) {
            return true;
        }
        int scope = filterDetails.optInt("scope");
        if (scope == CustomFilterUtil.PUBLIC.intValue()) {
            return true;
        }
        if (scope == CustomFilterUtil.CLOSELY_SHARED.intValue()) {
            try {
                // An error while resolving groups or roles hides the filter rather than failing
                // the request.
                return isViewSharedForUser(filterDetails.optString("internal_name"), filterDetails.optJSONArray("shared_to"), userId);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Shared filter check failed", e);
                return false;
            }
        }
        // Private filters, and any unknown scope value, are visible only to their owner.
        return isOwnFilter(userId, filterDetails);
    }

    protected boolean isDefaultFilter(JSONObject filterDetails) {
        JSONObject createdBy = filterDetails.optJSONObject("created_by");
        // A missing id reads as 0 through optLong, so a filter without a creator id is never a
        // default filter.
        return createdBy != null && DEFAULT_FILTER_OWNER.equals(createdBy.optLong("id"));
    }

    protected boolean isOwnFilter(Long userId, JSONObject filterDetails) {
        JSONObject createdBy = filterDetails.optJSONObject("created_by");
        return createdBy != null && userId != null && userId.equals(createdBy.optLong("id"));
    }

    protected boolean isActiveFilter(JSONObject filterDetails) {
        // A filter without is_active counts as active.
        return filterDetails == null || filterDetails.optBoolean("is_active", true);
    }

    /** The advanced search pseudo filter is never listed or viewed as a filter. */
    protected boolean isAdvancedSearch(JSONObject filterDetails) {
        return filterDetails.optBoolean("is_advanced_search", false) || "advanced_search".equalsIgnoreCase(filterDetails.optString("name"));
    }

    /**
     * True when an entry of sharedTo ({"type":"user"|"group"|"org_role","id":..}, or {"user":{"id"}} /
     * {"group":{"id"}} / {"org_role":{"id"}}) names the user or one of the user's groups or org roles
     * (as the access control manager gives them).
     */
    protected boolean isViewSharedForUser(String internalName, JSONArray sharedTo, Long userID) throws Exception {
        if (sharedTo == null || userID == null) {
            return false;
        }
        Collection<Long> groups = null;
        for (int i = 0; i < sharedTo.length(); i++) {
            JSONObject entry = sharedTo.getJSONObject(i);
            // A nested key decides the type before the flat "type" field, which defaults to user.
            // So {"group":{"id":5}} is group 5, {"type":"org_role","id":7} is role 7, and {"id":9}
            // is user 9; a missing id reads as 0.
            String type = entry.has("user") ? "user" : entry.has("group") ? "group" : entry.has("org_role") ? "org_role" : entry.optString("type", "user");
            long id = entry.has(type) ? entry.getJSONObject(type).optLong("id") : entry.optLong("id");
            if ("user".equals(type) && userID.longValue() == id) {
                return true;
            }
            if ("group".equals(type)) {
                // The user's groups are fetched once, at the first group entry, and reused; org
                // roles are fetched again for each role entry.
                if (groups == null) {
                    groups = SDAccessControlManager.getInstance().getAllowedIds("user_group", userID);
                }
                if (groups.contains(Long.valueOf(id))) {
                    return true;
                }
            }
            if ("org_role".equals(type) && SDAccessControlManager.getInstance().getAllowedIds("org_role", userID).contains(Long.valueOf(id))) {
                return true;
            }
        }
        LOGGER.log(Level.FINE, "Filter {0} is not shared to user {1}", new Object[]{internalName, userID});
        return false;
    }

    /**
     * Criteria of the stored filter definition, a value "$(current_user)" standing for the caller;
     * null when it has none or cannot be built.
     */
    public Object getDynamicFilterCriteria(JSONObject filterDetails, Long userID) {
        try {
            JSONArray criteria = filterDetails == null ? null : filterDetails.optJSONArray("criteria");
            // The replacement works on the JSON text and drops the quotes: for user 42,
            // {"value":"$(current_user)"} becomes {"value":42}, a number that can be compared with
            // an id column.
            return criteria == null ? null : getFilterCriteria(new JSONArray(criteria.toString().replace("\"$(current_user)\"", String.valueOf(userID))));
        } catch (Exception e) {
            // Any error, from parsing or from an unknown field or condition, returns null instead
            // of propagating.
            LOGGER.log(Level.INFO, "Criteria could not be built for filter " + filterDetails.optString("name"), e);
            return null;
        }
    }

    /**
     * Turns criteria entries ({"field","condition","value","logical_operator","children"}) into
     * Criteria on the columns of this module's entity fields.
     */
    public Criteria getFilterCriteria(JSONArray criteriaArr) throws Exception {
        // Entries join left to right with no precedence. Each entry's logical_operator links it to
        // everything before it, so A, or B, and C gives (A or B) and C, and the first entry's
        // operator is ignored. An entry's children are built recursively and ANDed with its own
        // condition. An entry with neither a field nor children is skipped, and null or empty
        // input gives null.
        Criteria result = null;
        if (criteriaArr == null) {
            return null;
        }
        for (int i = 0; i < criteriaArr.length(); i++) {
            JSONObject entry = criteriaArr.getJSONObject(i);
            Criteria crit = null;
            if (entry.has("field")) {
                Field field = entity.getFieldByName(entry.getString("field"));
                if (field == null) {
                    // An unknown field name fails the whole criteria rather than being skipped.
                    throw new IllegalArgumentException("Unknown filter field " + entry.getString("field"));
                }
                // A missing condition reaches toCriteria as the string "null" and is rejected
                // there as unsupported.
                crit = toCriteria(Column.getColumn(field.getTableName(), field.getColumnName()), String.valueOf(entry.opt("condition")), entry.opt("value"));
            }
            Criteria children = getFilterCriteria(entry.optJSONArray("children"));
            if (children != null) {
                crit = crit == null ? children : crit.and(children);
            }
            if (crit == null) {
                continue;
            }
            if (result == null) {
                result = crit;
            } else if ("or".equalsIgnoreCase(entry.optString("logical_operator"))) {
                result = result.or(crit);
            } else {
                result = result.and(crit);
            }
        }
        return result;
    }

    private static Criteria toCriteria(Column column, String condition, Object value) {
        // A lookup value such as {"id":3,"name":"Open"} is compared by its id, or by its "value"
        // when it has no id.
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            value = obj.has("id") ? obj.get("id") : obj.opt("value");
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            Object[] values = new Object[arr.length()];
            for (int i = 0; i < values.length; i++) {
                Object v = arr.get(i);
                // Array elements that are objects give their id and other elements give
                // themselves, so [{"id":3},4] becomes {3, 4}.
                values[i] = v instanceof JSONObject ? ((JSONObject) v).opt("id") : v;
            }
            value = values;
        }
        if (value == JSONObject.NULL) {
            value = null;
        }
        // Conditions are matched case-insensitively with underscores read as spaces: "IS_NOT" and
        // "is not" both select NOT_EQUAL, or NOT_IN for an array value.
        switch (condition.toLowerCase().replace('_', ' ').trim()) {
            case "is": case "eq":
                return new Criteria(column, value, value instanceof Object[] ? QueryConstants.IN : QueryConstants.EQUAL);
            case "is not": case "neq":
                return new Criteria(column, value, value instanceof Object[] ? QueryConstants.NOT_IN : QueryConstants.NOT_EQUAL);
            case "contains": case "like":
                // Wildcards are written as *, and the value is joined in as text, so contains
                // "abc" becomes *abc*.
                return new Criteria(column, "*" + value + "*", QueryConstants.LIKE);
            case "starts with":
                return new Criteria(column, value + "*", QueryConstants.LIKE);
            case "ends with":
                return new Criteria(column, "*" + value, QueryConstants.LIKE);
            case "greater than": case "gt":
                return new Criteria(column, value, QueryConstants.GREATER_THAN);
            case "lesser than": case "less than": case "lt":
                return new Criteria(column, value, QueryConstants.LESS_THAN);
            case "is empty":
                // Emptiness compares the column with null, not with an empty string.
                return new Criteria(column, null, QueryConstants.EQUAL);
            case "is not empty":
                return new Criteria(column, null, QueryConstants.NOT_EQUAL);
            default:
                throw new IllegalArgumentException("Unsupported filter condition " + condition);
        }
    }

    /** Filters computed at run time for this module; the default module has none. */
    public JSONObject getDynamicFilters() {
        return new JSONObject();
    }

    /** Values computed at run time for a field; none by default, so the field's own values apply. */
    public JSONArray getDynamicValues(Field field) {
        return new JSONArray();
    }

    /** Keeps, in order, the filters the user may see in the filter list. */
    public JSONArray finaliseFiltersListForUser(JSONArray filters, Long userID) {
        // Subclasses may override this to reorder or trim the list; the default keeps the object
        // entries permitted by SHOW_ALL, so filters the caller already checked are checked again.
        JSONArray result = new JSONArray();
        for (int i = 0; i < filters.length(); i++) {
            JSONObject filter = filters.optJSONObject(i);
            if (filter != null && isUserPermitted(userID, FilterOperation.SHOW_ALL, filter)) {
                result.put(filter);
            }
        }
        return result;
    }
}
