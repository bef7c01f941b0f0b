/*
 * Holds the state of one API call as it passes through an executor. The constructor and
 * setAPIInputData normalise the input and pick up any list_info. The executor adds output objects
 * and statuses, and getResponseJSON then builds the reply from them without changing them.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import com.calvodex.servicedesk.framework.form.StatusMessageForm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One v2-style API call: its operation, entity, calling technician and input, and what the
 * executor writes back (output objects and operation statuses). getResponseJSON gives the reply.
 */
public class SDPAPIForm {

    private String operationName;
    private String entity;
    private Long technicianID;
    /**
     * This is never null, because the setter replaces a null input with an empty object.
     */
    private JSONObject inputData = new JSONObject();
    private JSONObject listInfoJson;
    private boolean listInfoRequired = true;
    private final JSONObject output = new JSONObject();
    private final List<JSONObject> statuses = new ArrayList<>();

    public SDPAPIForm(String entity, String operationName, Long technicianID, JSONObject inputData) {
        this.entity = entity;
        this.operationName = operationName;
        this.technicianID = technicianID;
        setAPIInputData(inputData);
    }

    public String getOperationName() {
        return operationName;
    }

    public String getEntity() {
        return entity;
    }

    public Long getTechnicianID() {
        return technicianID;
    }

    public JSONObject getAPIInputData() {
        return inputData;
    }

    /** Sets the input; a list_info inside it becomes the list info of the call. */
    public void setAPIInputData(JSONObject inputData) {
        this.inputData = inputData == null ? new JSONObject() : inputData;
        // When list_info is absent, an earlier list info is kept; when it is present but not an
        // object, optJSONObject yields null and clears it.
        if (this.inputData.has("list_info")) {
            this.listInfoJson = this.inputData.optJSONObject("list_info");
        }
    }

    public JSONObject getListInfoJson() {
        return listInfoJson;
    }

    public void setListInfoJson(JSONObject listInfoJson) {
        this.listInfoJson = listInfoJson;
    }

    public boolean isListInfoRequired() {
        return listInfoRequired;
    }

    public void setListInfoRequired(boolean listInfoRequired) {
        this.listInfoRequired = listInfoRequired;
    }

    /** Puts the object under the entity name in the output. */
    public void addOutput(String key, JSONObject value) {
        // The entry is stored under the given key and replaces any earlier value there.
        output.put(key, value);
    }

    /** Merges all keys of the object into the output. */
    public void addOutput(JSONObject value) {
        // Keys already in the output are overwritten by those of the merged object.
        for (String key : value.keySet()) {
            output.put(key, value.get(key));
        }
    }

    public void addOperationStatus(String statusCode, StatusMessageForm message) {
        JSONObject status = message.toJSON();
        // The status code is added to the message's JSON, and statuses keep the order in which
        // they were added.
        status.put("status_code", statusCode);
        statuses.add(status);
    }

    public JSONObject getResponseJSON() {
        // The output is copied through its string form, so the reply's extra keys never land in
        // output and repeated calls give the same reply; an output key named response_status is
        // replaced.
        JSONObject response = new JSONObject(output.toString());
        JSONArray statusArray = new JSONArray();
        for (JSONObject status : statuses) {
            statusArray.put(status);
        }
        response.put("response_status", statusArray);
        if (listInfoRequired && listInfoJson != null) {
            response.put("list_info", listInfoJson);
        }
        return response;
    }
}
