/*
 * Reads the stored filters of one module and combines them with the module's DefaultFilterImpl to
 * answer list requests. getFilterImpl finds an entity's module and filter class through its
 * CustomFilterModule row and creates that class by reflection. getListViewFilterCriteria turns a
 * filter_by into Criteria after checking that the filter exists and may be viewed.
 * getListViewFilters builds the list a user may see, and toJSON maps a row to the JSON form the
 * permission checks read. modifyDateFieldCriteria is a separate static rewrite of criteria for
 * date fields.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.module.DefaultFilterImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads list view filters from the CustomFilter table (FILTERID, MODULE, NAME, DISPLAYNAME, SCOPE,
 * CREATEDBY, ISACTIVE, SHARED_TO, CRITERIA) and rewrites date criteria before they are applied.
 */
public class CustomFilterUtil {
    private static final Logger LOGGER = Logger.getLogger(CustomFilterUtil.class.getName());
    public static final String TABLE = "CustomFilter";
    /** Filter module of each v3 API entity: ENTITY, MODULE, CLASSNAME. */
    public static final String MODULE_TABLE = "CustomFilterModule";
    /** Filter scopes as stored in CustomFilter.SCOPE. */
    public static final Integer PRIVATE = Integer.valueOf(0);
    public static final Integer PUBLIC = Integer.valueOf(1);
    public static final Integer CLOSELY_SHARED = Integer.valueOf(2);

    /**
     * Created lazily on the first call; getInstance is synchronized so that two threads cannot
     * create two instances.
     */
    private static CustomFilterUtil instance = null;

    public static synchronized CustomFilterUtil getInstance() {
        if (instance == null) {
            instance = new CustomFilterUtil();
        }
        return instance;
    }

    private DataObject getFilters(String module, Criteria extra) throws Exception {
        // Every lookup is restricted to the module, so an id or name belonging to another module's
        // filter is not found.
        Criteria crit = new Criteria(Column.getColumn(TABLE, "MODULE"), module, QueryConstants.EQUAL);
        return DataAccessUtil.getInstance().get(TABLE, extra == null ? crit : crit.and(extra));
    }

    /** Id of the module's filter with this internal name, as a string; null when there is none. */
    public String getFilterIDFromName(String module, String filterName) throws Exception {
        DataObject dobj = getFilters(module, new Criteria(Column.getColumn(TABLE, "NAME"), filterName, QueryConstants.EQUAL));
        // When names repeat within a module, the first row returned decides.
        return dobj.isEmpty() ? null : String.valueOf(dobj.getFirstRow(TABLE).get("FILTERID"));
    }

    /** Internal name of the module's filter with this id; null when there is none. */
    public String getInternalNameForFilterID(String module, Long filterID) throws Exception {
        DataObject dobj = getFilters(module, new Criteria(Column.getColumn(TABLE, "FILTERID"), filterID, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (String) dobj.getFirstRow(TABLE).get("NAME");
    }

    /** The filter as the filter modules read it; an empty object when it does not exist. */
    public JSONObject getFilterInfo(String module, Long filterID) throws Exception {
        DataObject dobj = getFilters(module, new Criteria(Column.getColumn(TABLE, "FILTERID"), filterID, QueryConstants.EQUAL));
        // Returns an empty object rather than null, so callers test isEmpty.
        return dobj.isEmpty() ? new JSONObject() : toJSON(dobj.getFirstRow(TABLE));
    }

    /** Filter id (as a string) to display name for every filter of the module, in id order. */
    public Map getFilterAsMap(String module) throws Exception {
        // Keeps the order in which the query returns the rows.
        Map<String, String> map = new LinkedHashMap<>();
        Iterator<Row> rows = getFilters(module, null).getRows(TABLE);
        while (rows.hasNext()) {
            Row row = rows.next();
            map.put(String.valueOf(row.get("FILTERID")), (String) row.get("DISPLAYNAME"));
        }
        return map;
    }

    /**
     * The filter module of a v3 API entity, from the CustomFilterModule table (ENTITY, MODULE,
     * CLASSNAME): an instance of the module's filter class, or null when the entity has none.
     */
    public DefaultFilterImpl getFilterImpl(Entity entity) throws Exception {
        Row row = getModuleRow(entity);
        if (row == null) {
            return null;
        }
        // The named class must extend DefaultFilterImpl and have a public (Entity, String)
        // constructor; otherwise the reflection or cast error propagates to the caller.
        return (DefaultFilterImpl) Class.forName((String) row.get("CLASSNAME")).getConstructor(Entity.class, String.class)
                .newInstance(entity, (String) row.get("MODULE"));
    }

    private static Row getModuleRow(Entity entity) throws Exception {
        return entity == null ? null : DataAccessUtil.getInstance().getFirstRow(MODULE_TABLE, DataAccessUtil.eq(MODULE_TABLE, "ENTITY", entity.getName()));
    }

    /**
     * Criteria of the list_info filter_by ({"name":..} or {"id":..}, or a plain name) for the entity's
     * list: the filter must exist (4001) and the user may view it (4002). Null when the entity has
     * no filter module or no filter_by is given.
     */
    public Criteria getListViewFilterCriteria(Entity entity, Object filterBy, Long userID) throws Exception {
        // The module row is read only when a filter_by is present; with no filter_by or no module,
        // no Criteria is added.
        DefaultFilterImpl impl = filterBy == null || filterBy == JSONObject.NULL ? null : getFilterImpl(entity);
        if (impl == null) {
            return null;
        }
        // A plain value is taken as an internal name: "my_open" becomes {"name":"my_open"}.
        JSONObject by = filterBy instanceof JSONObject ? (JSONObject) filterBy : new JSONObject().put("name", filterBy.toString());
        String module = (String) getModuleRow(entity).get("MODULE");
        // An id wins over a name when both are given; a name with no match leaves id null.
        String id = by.has("id") ? by.get("id").toString() : getFilterIDFromName(module, by.optString("name"));
        JSONObject dynamic = impl.getDynamicFilters();
        // The module's run-time filter has no row, so it is matched by id and checked with null
        // details, which DefaultFilterImpl grants for viewing.
        if (id != null && dynamic != null && id.equals(dynamic.optString("id", null))) {
            if (!impl.isUserPermitted(userID, FilterOperation.VIEW_FILTER, null)) {
                throw new SDPAPIException("sdp.api.filter.not.permitted", 4002, "filter_by");
            }
            return null; // the run-time filter of all records narrows nothing
        }
        JSONObject details;
        try {
            // An id that is not a number, such as "abc", is treated like an unknown filter and
            // answers 4001.
            details = id == null ? new JSONObject() : getFilterInfo(module, Long.valueOf(id));
        } catch (NumberFormatException e) {
            details = new JSONObject();
        }
        if (details.isEmpty()) {
            throw new SDPAPIException(4001, "filter_by");
        }
        // Existence is checked before permission, so a filter that exists but may not be seen
        // answers 4002, and a missing one answers 4001.
        if (!impl.isUserPermitted(userID, FilterOperation.VIEW_FILTER, details)) {
            throw new SDPAPIException("sdp.api.filter.not.permitted", 4002, "filter_by");
        }
        Object crit = impl.getDynamicFilterCriteria(details, userID);
        // The substituted criteria are used when they can be built. When they cannot, the stored
        // criteria are built again without substitution, and that attempt throws if it fails.
        return crit instanceof Criteria ? (Criteria) crit : impl.getFilterCriteria(details.optJSONArray("criteria"));
    }

    /** The entity's filters the user may see in the filter list (SHOW_ALL), in the module's order. */
    public JSONArray getListViewFilters(Entity entity, Long userID) throws Exception {
        DefaultFilterImpl impl = getFilterImpl(entity);
        if (impl == null) {
            throw new SDPAPIException("sdp.api.filter.not.supported", 4002);
        }
        JSONArray permitted = new JSONArray();
        Iterator<Row> rows = getFilters((String) getModuleRow(entity).get("MODULE"), null).getRows(TABLE);
        while (rows.hasNext()) {
            JSONObject filter = toJSON(rows.next());
            // Rows are checked with SHOW_ALL here and again in finaliseFiltersListForUser, where a
            // module can also reorder or drop entries.
            if (impl.isUserPermitted(userID, FilterOperation.SHOW_ALL, filter)) {
                permitted.put(filter);
            }
        }
        JSONArray list = impl.finaliseFiltersListForUser(permitted, userID);
        // the module's run-time filter ("all projects" ...) heads the list
        JSONObject dynamic = impl.getDynamicFilters();
        // The run-time filter is added only when the module defines one and VIEW_FILTER with null
        // details allows it.
        boolean shown = dynamic != null && !dynamic.isEmpty() && impl.isUserPermitted(userID, FilterOperation.VIEW_FILTER, null);
        return shown ? new JSONArray().put(dynamic).putAll(list) : list;
    }

    public static JSONObject toJSON(Row row) {
        JSONObject filter = new JSONObject();
        filter.put("id", row.get("FILTERID"));
        filter.put("name", row.get("NAME"));
        // name and internal_name both carry NAME, so the advanced search check and the sharing
        // check can each read their own key.
        filter.put("internal_name", row.get("NAME"));
        filter.put("display_name", row.get("DISPLAYNAME"));
        Object scope = row.get("SCOPE");
        // A null SCOPE is read as private, 0.
        filter.put("scope", scope == null ? PRIVATE.intValue() : ((Number) scope).intValue());
        if (row.get("CREATEDBY") != null) {
            filter.put("created_by", new JSONObject().put("id", row.get("CREATEDBY")));
        }
        // Only an explicit FALSE makes a filter inactive; a null ISACTIVE reads as active.
        filter.put("is_active", !Boolean.FALSE.equals(row.get("ISACTIVE")));
        String shared = (String) row.get("SHARED_TO");
        if (shared != null && !shared.isEmpty()) {
            // SHARED_TO and CRITERIA hold JSON array text; null or empty text leaves the key out.
            filter.put("shared_to", new JSONArray(shared));
        }
        String criteria = (String) row.get("CRITERIA");
        if (criteria != null && !criteria.isEmpty()) {
            filter.put("criteria", new JSONArray(criteria));
        }
        return filter;
    }

    /**
     * Rewrites one criteria object (and its "children") for date fields: "is empty" / "is not empty"
     * on a field of emptyValuesMap become "is" / "is not" against the value that stands for "no
     * date" in that field, and fields of timeDiffTypeFields are marked as time differences. The
     * input is not changed; a copy is returned.
     */
    public static JSONObject modifyDateFieldCriteria(JSONObject criteria, Entity entity, HashMap<String, Long> emptyValuesMap, ArrayList<String> timeDiffTypeFields) {
        // The copy is made from the JSON text, so the caller's object and its children are never
        // modified.
        JSONObject copy = new JSONObject(criteria.toString());
        String field = copy.optString("field");
        // The condition is lower-cased with underscores read as spaces. For a field "due_by"
        // mapped to -1, {"condition":"IS_EMPTY"} becomes {"condition":"is","value":-1}, and other
        // conditions keep their value.
        String condition = String.valueOf(criteria.opt("condition")).toLowerCase().replace('_', ' ');
        if (emptyValuesMap.containsKey(field)) {
            if ("is empty".equals(condition)) {
                copy.put("condition", "is");
                copy.put("value", emptyValuesMap.get(field));
            } else if ("is not empty".equals(condition)) {
                copy.put("condition", "is not");
                copy.put("value", emptyValuesMap.get(field));
            }
        }
        if (timeDiffTypeFields.contains(field)) {
            copy.put("value_type", "time_difference");
        }
        JSONArray children = criteria.optJSONArray("children");
        if (children != null) {
            JSONArray newChildren = new JSONArray();
            for (int i = 0; i < children.length(); i++) {
                // Children are rewritten from the original, and the results replace the copy's
                // children.
                newChildren.put(modifyDateFieldCriteria(children.getJSONObject(i), entity, emptyValuesMap, timeDiffTypeFields));
            }
            copy.put("children", newChildren);
        }
        // Logged once for every object, children included.
        LOGGER.log(Level.FINEST, "Criteria for {0} rewritten: {1}", new Object[]{entity == null ? null : entity.getName(), copy});
        return copy;
    }
}
