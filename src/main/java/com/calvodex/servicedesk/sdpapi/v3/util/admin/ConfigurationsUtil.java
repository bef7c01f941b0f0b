/*
 * Reads request-module settings from the global configuration store and lists the request entity's
 * custom fields, both as JSON. getRequestConfigJson looks up each key in upper case under the
 * RequestConfig category and turns true/false text into booleans. getRequestUDFConfig converts the
 * request entity's field id-to-name map into an array of objects.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.admin;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request-module settings for the mobile app, read from the global settings (category
 * RequestConfig), and the request UDFs.
 */
public class ConfigurationsUtil {

    private static final ConfigurationsUtil INSTANCE = new ConfigurationsUtil();
    /** Settings sent when the caller names none. */
    private static final String[] DEFAULT_KEYS = {"is_requester_edit_allowed", "is_resolution_mandatory", "is_worklog_mandatory_on_close", "enable_request_approval"};

    private ConfigurationsUtil() {
    }

    public static ConfigurationsUtil getInstance() {
        return INSTANCE;
    }

    /** Each requested setting (or the default set) with its stored value; unset ones are null. */
    public JSONObject getRequestConfigJson(JSONArray fieldsRequired) throws Exception {
        JSONObject config = new JSONObject();
        // A null array falls back to DEFAULT_KEYS. An empty array yields an empty object.
        int count = fieldsRequired == null ? DEFAULT_KEYS.length : fieldsRequired.length();
        for (int i = 0; i < count; i++) {
            String key = fieldsRequired == null ? DEFAULT_KEYS[i] : fieldsRequired.getString(i);
            // Keys are looked up in upper case, so is_resolution_mandatory is read as
            // IS_RESOLUTION_MANDATORY, while the returned JSON keeps the caller's spelling.
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(key.toUpperCase(), "RequestConfig");
            // For example, a stored "TRUE" becomes boolean true, "5" stays the string "5", and a
            // missing value becomes JSON null so the key still appears in the result.
            config.put(key, value == null ? JSONObject.NULL : ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? (Object) Boolean.valueOf(value) : value));
        }
        return config;
    }

    /** The request UDFs as {udf_fields: [{id, name}]}. */
    public JSONObject getRequestUDFConfig() throws Exception {
        JSONArray fields = new JSONArray();
        // The order of udf_fields follows the map's entry order.
        BidiMap<Long, String> map = CustomModuleUtil.getFieldIdNameMap(CustomModuleUtil.getEntityID("request"));
        for (Map.Entry<Long, String> e : map.entrySet()) {
            fields.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
        }
        return new JSONObject().put("udf_fields", fields);
    }
}
