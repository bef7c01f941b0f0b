/*
 * Looks up approval status ids by name and acts on a request's approval through the v3 API rather
 * than writing tables directly. The action builds the API path from the request, level and
 * approval ids, sends the comment as the approval input, and returns the API's JSON result for the
 * update.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONObject;

/** Request approvals: approval statuses (ApprovalStatusDefinition: STATUSID, STATUSNAME) and actions. */
public class ApprovalUtil {
    private static final ApprovalUtil INSTANCE = new ApprovalUtil();

    public static ApprovalUtil getInstance() {
        return INSTANCE;
    }

    /** The id of the approval status with this name (case-insensitive), or null. */
    public static Long getApprStatusId(String statusName) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName, 0, false);
        // When several statuses match, the first row found is used; no match gives null.
        Row row = DataAccessUtil.getInstance().getFirstRow("ApprovalStatusDefinition", crit);
        return row == null ? null : (Long) row.get("STATUSID");
    }

    /**
     * Approves (action true) or rejects a request's approval as the approver, through the v3 API
     * operation of the approval, and returns the API's answer.
     */
    public JSONObject requestApprovalAction(boolean action, String comment, Long requestId, Long approvalLevelId, Long approvalId, Long approverId) throws Exception {
        // Example: action true, request 5, level 2 and approval 9 give
        // /api/v3/requests/5/approval_levels/2/approvals/9/_approve.
        String url = "/api/v3/requests/" + requestId + "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId + "/" + (action ? "_approve" : "_reject");
        // With a null comment, JSONObject.put removes the key, so the approval input has no
        // comments entry.
        JSONObject inputData = new JSONObject().put("approval", new JSONObject().put("comments", comment));
        // The call runs as approverId, so that user's rights apply; the action is also passed on
        // as the string "true" or "false".
        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("approval", approvalId, url, EntityOperation.UPDATE, inputData, approverId,
                String.valueOf(action), null, false, false, false, false, null, Boolean.FALSE);
        // The answer is read from the response held by the returned request, for the same UPDATE
        // operation that was invoked.
        return apiRequest.er.getResultJSON(EntityOperation.UPDATE);
    }
}
