/*
 * Checks the configuration-item list of a record before it is saved, and throws an SDPAPIException
 * with code 4001 naming "configuration_items" at the first bad entry. One shared instance serves
 * every caller, since the check keeps no state between calls. An update that leaves the list
 * untouched is skipped, and every other operation checks whatever list the current bean holds.
 */
package com.calvodex.servicedesk.setup.util;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the configuration items (CIs) a record refers to: each entry of "configuration_items"
 * needs an id, and one CI may appear only once.
 */
public class CSIUtil {

    private static final CSIUtil INSTANCE = new CSIUtil();

    private CSIUtil() {
    }

    public static CSIUtil getInstance() {
        return INSTANCE;
    }

    public void validateCSI(Map<String, FieldDiff> diff, EntityBeanObject oldBean, EntityBeanObject currentBean, EntityOperation operation) throws Exception {
        // An update is checked only when the diff shows the CI list changed; creates and other
        // operations always reach the check below.
        if (operation == EntityOperation.UPDATE && (diff == null || !diff.containsKey("configuration_items"))) {
            return;
        }
        // A missing bean, or a bean without the array, leaves nothing to check, so the method
        // returns without error.
        JSONArray items = currentBean == null ? null : currentBean.optJSONArray("configuration_items");
        if (items == null) {
            return;
        }
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not objects, that lack "id" or that carry a JSON null id are
            // refused; an id that is not numeric makes getLong on the next check throw
            // JSONException instead.
            if (item == null || !item.has("id") || item.isNull("id")) {
                throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 4001, "configuration_items");
            }
            // Set.add returns false for a repeat, so ids [5, 7, 5] pass the first two entries and
            // fail on the third.
            if (!seen.add(item.getLong("id"))) {
                throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 4001, "configuration_items");
            }
        }
    }
}
