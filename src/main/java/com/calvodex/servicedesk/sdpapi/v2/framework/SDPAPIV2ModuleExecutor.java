/*
 * Provides the template that every v2 module executor follows. When asked to, execute() runs
 * validateInput, which reads the mandatory fields and the field type map that subclasses override.
 * On the first bad field it stops with a 4000 status. Otherwise it calls performOperation, which
 * must write its results to the shared SDPAPIForm, and then returns the form's reply.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of a v2-style module executor. execute() checks the input against the mandatory fields and
 * the field types the executor declares (when validation is needed), runs performOperation and
 * returns the reply the executor wrote to the form (a failure keyed by a message becomes an error
 * status of the reply).
 */
public abstract class SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIV2ModuleExecutor.class.getName());

    protected SDPAPIForm apiForm;

    public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm) {
        this.apiForm = apiForm;
    }

    /**
     * execute ignores the return value, so results reach the caller only through apiForm.
     */
    public abstract Object performOperation() throws SDPAPIException, Exception;

    /** Fields returned when the caller names none. */
    public abstract String[] getDefaultFields() throws Exception;

    /**
     * execute validates only on Boolean.TRUE, so returning null or FALSE skips validation.
     */
    public Boolean isValidationNeeded() throws Exception {
        return Boolean.TRUE;
    }

    /** Field name to type name (SDPAPIFieldTypeConstants or "String", "Boolean" ...). */
    public Map getFieldTypeMap() throws Exception {
        return new HashMap();
    }

    public List getMandatoryInputFields() throws Exception {
        return new ArrayList();
    }

    /** Name of the object in the input that holds the fields, e.g. "sms_configurations". */
    public String getSingularModuleName() throws Exception {
        return apiForm.getEntity();
    }

    public JSONObject execute() throws Exception {
        if (Boolean.TRUE.equals(isValidationNeeded())) {
            String problem = validateInput();
            if (problem != null) {
                LOGGER.log(Level.INFO, "Input rejected: {0}", problem);
                // The offending field name is the message argument, and performOperation is not
                // called.
                apiForm.addOperationStatus("4000", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.errormessage.invalid.inputdata.field", new Object[]{problem}));
                return apiForm.getResponseJSON();
            }
        }
        try {
            performOperation();
        } catch (SDPAPIException e) {
            LOGGER.log(Level.INFO, "Operation failed: {0}", e.getMessageKey());
            apiForm.addOperationStatus("4000", MessageUtil.getInstance().constructMSGForm("error", e.getMessageKey()));
        }
        return apiForm.getResponseJSON();
    }

    /** The first missing or mistyped field, or null when the input is fine. */
    protected String validateInput() throws Exception {
        JSONObject input = apiForm.getAPIInputData();
        // Example: for entity sms_configurations, the input {"sms_configurations":{"name":"x"}} is
        // checked on the inner object, while {"name":"x"} is checked as a whole.
        JSONObject data = input.optJSONObject(getSingularModuleName());
        if (data == null) {
            data = input;
        }
        for (Object field : getMandatoryInputFields()) {
            // A field present with JSON null counts as missing, and missing fields are reported
            // before any type mismatch.
            if (!data.has(String.valueOf(field)) || data.isNull(String.valueOf(field))) {
                return String.valueOf(field);
            }
        }
        Map types = getFieldTypeMap();
        for (Object key : types.keySet()) {
            String field = String.valueOf(key);
            // Absent or null fields are not type-checked; when several fields are mistyped, the
            // map's iteration order decides which one is reported.
            if (data.has(field) && !data.isNull(field) && !isOfType(data.get(field), String.valueOf(types.get(key)))) {
                return field;
            }
        }
        return null;
    }

    private static boolean isOfType(Object value, String type) {
        switch (type) {
            case SDPAPIFieldTypeConstants.BOOLEAN:
                // The strings "TRUE" or "false" pass in any letter case, but "yes" does not.
                return value instanceof Boolean || "true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString());
            case SDPAPIFieldTypeConstants.LONG:
            case SDPAPIFieldTypeConstants.INTEGER:
                // Any Number passes, 1.5 included; a string needs an optional minus followed by
                // digits only, so "+5" or " 5" fail, and no range is checked.
                return value instanceof Number || value.toString().matches("-?\\d+");
            case SDPAPIFieldTypeConstants.DOUBLE:
                // "-2.75" passes, while "3." and ".5" fail.
                return value instanceof Number || value.toString().matches("-?\\d+(\\.\\d+)?");
            case SDPAPIFieldTypeConstants.OBJECT:
                return value instanceof JSONObject;
            case SDPAPIFieldTypeConstants.ARRAY:
                return value instanceof JSONArray;
            default:
                // String and any unknown type name accept any scalar but reject objects and
                // arrays.
                return value instanceof String || value instanceof Number || value instanceof Boolean;
        }
    }
}
