/*
 * Serves GET requests on a computed, read-only entity. handleOperation checks authorization,
 * gathers the ids to summarise and the fields asked for, hands them to the subclass's
 * getSummaryData, and puts the result in the response either as a single object or as a list with
 * list_info.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A read-only entity of computed figures per record of another entity (e.g. counts per release). GET with
 * an id, or a list with list_info "ids", gives one summary object per id.
 */
public abstract class SummaryAPIHandler extends APIHandler {
	protected SummaryAPIHandler(Entity entity) {
		super(entity);
	}

	/** One summary per id (in any order, null slots allowed), holding the required fields. */
	public abstract JSONObject[] getSummaryData(ArrayList<Long> ids, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception;

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if (apiRequest.operation != com.calvodex.sdpod.v3api.EntityOperation.GET) {
			throw new SDPAPIException("sdp.api.operation.not.supported", 4002);
		}
		checkAuthorization(new AuthInfo(apiRequest.operation, apiRequest.navigationInfo, null), null, apiRequest);
		// Without input a fresh ListInfo is used; with input but no list_info, listInfo is null
		// and every field is returned.
		ListInfo listInfo = apiRequest.inputData != null ? apiRequest.inputData.listInfoObj : new ListInfo();
		ArrayList<Long> ids = new ArrayList<>();
		// Ids come from the first source present: the path id, then list_info ids (e.g. {"ids":
		// [3, 5]} gives [3, 5]), then the parent's id from the path. With none of these,
		// getSummaryData gets an empty list.
		if (apiRequest.entityId != null) {
			ids.add(apiRequest.entityId);
		} else if (listInfo != null && listInfo.optJSONArray("ids") != null) {
			JSONArray arr = listInfo.getJSONArray("ids");
			for (int i = 0; i < arr.length(); i++) {
				ids.add(arr.getLong(i));
			}
		} else if (apiRequest.navigationInfo != null) {
			ids.add(apiRequest.navigationInfo.getParentId());
		}
		List<Field> required = new ArrayList<>();
		List<String> names = listInfo == null ? null : listInfo.getRequiredFields();
		for (Field f : entity.getFields()) {
			// The id field is always included, whatever list_info asks for.
			if (names == null || names.contains(f.getName()) || "id".equals(f.getName())) {
				required.add(f);
			}
		}
		JSONObject[] data = getSummaryData(ids, apiRequest.navigationInfo, listInfo, required);
		// A GET with an id returns the first summary as an object; for a list, or when no summary
		// comes back, the array itself is the data.
		responseOf(apiRequest).setData(apiRequest.entityId != null && data.length > 0 ? data[0] : data);
		if (apiRequest.entityId == null) {
			ListInfo out = listInfo == null ? new ListInfo() : listInfo;
			// The reported count is the number of summaries returned, null slots included.
			out.setResult(data.length, false, null);
			responseOf(apiRequest).setListInfo(out);
		}
		return new APIResult(apiRequest.er);
	}
}
