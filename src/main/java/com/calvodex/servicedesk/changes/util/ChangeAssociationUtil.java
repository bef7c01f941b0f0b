/*
 * Wraps v3 API list and get calls on a change's sub-resources and hands callers plain JSON. Each
 * method builds a /changes/{id}/... path and invokes SDPAPIUtil against an association entity. It
 * then reads the GET result JSON from the returned request. The single shared instance holds no
 * state of its own, so calls can come in any order.
 */
package com.calvodex.servicedesk.changes.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for all associated Entity (i.e Problem, Request etc) related operations.
 */

public class ChangeAssociationUtil {

    private static ChangeAssociationUtil changeAssocUtil = null;

    public static ChangeAssociationUtil getInstance() throws Exception {
        if (changeAssocUtil == null) {
            changeAssocUtil = new ChangeAssociationUtil();
        }
        return changeAssocUtil;
    }

    /**
     * Fetches Projects initiated by the Change.
     *
     * @param changeId Long
     * @return JSONObject
     */
    public JSONObject getInCompleteProjectsInitiatedbyChange(Long changeId) throws Exception {

        String path = "/changes/" + changeId + "/" + "projects";
        JSONArray search_criteria = new JSONArray();
        // Restricts the listing to project links whose initiated_by field is change, joined to any
        // other criteria with AND.
        search_criteria.put(new JSONObject().put("field", "initiated_by").put("condition", "is").put("value", "change").put("logical_operator", ChangeAPIConstants.AND));
        JSONObject listInfo = new JSONObject().put("search_criteria", search_criteria);
        // Caps the response at 25 rows, so a change linked to more matching projects gets back
        // only the first page of them.
        listInfo.put("row_count", 25);
        APIRequest projectListReq = SDPAPIUtil.invokeListAPICall("change_project_association", listInfo, path, null, true, false);
        return projectListReq.result.getResultJSON(EntityOperation.GET);
    }

    /**
     * Fetches associated releases for a change.
     *
     * @param changeId Long
     * @return JSONArray
     */
    public JSONArray getAssociatedRelease(Long changeId, boolean skipAuth) throws Exception {
        String urlPath = "/changes/" + changeId + "/" + "releases";
        // skipAuth is passed straight through, letting the caller decide whether the release
        // lookup checks the current user's permissions.
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("release_change_association", null, urlPath, null, skipAuth, false, false, null);
        JSONObject resultJson = apiRequest.result.getResultJSON(EntityOperation.GET);
        // optJSONArray returns null instead of throwing when the result has no releases key, so
        // callers must be ready for a null array.
        return resultJson.optJSONArray("releases");
    }
}
