/*
 * Finishes a knowledge-base solution's JSON after the parent's default transform. For users who
 * are not technicians, it removes every entity field that is not on the requester field list. On a
 * plain GET it adds a plain-text "short_description". When both review and expiry dates exist, it
 * adds day counts from the solution utility to each. It also replaces JSON null in the like,
 * dislike and comment counters with the string "0".
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SolutionTransformer extends DefaultEntityTransformer
{

	public SolutionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		String shortDesc = null;
		// The description is read before the requester filter runs, so the short description is
		// still built from it even when the filter drops the description field.
		String description = entityJson.optString("description");
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
		{
			entityJson = modifyResponseForRequester(entityJson,EntityFields.getFields(apiRequest.entity));
		}
		// Only a GET with no convenience operation name gets the short description; other
		// operations leave it out.
		if (apiRequest.operation == EntityOperation.GET && apiRequest.convenienceOperationName == null) {
			// HTML is stripped and the text cut to 245 characters. Leftover "&nbsp;" entities
			// become plain spaces.
			shortDesc = StringUtil.getInstance().getUnHTMLTrimmedString(description, 245);
			shortDesc = shortDesc.replaceAll("&nbsp;", " ");
			entityJson.put("short_description", shortDesc);
		}
		if (entityJson.has("review_date") && entityJson.has("expiry_date")) 
		{
			JSONObject reviewObj = entityJson.getJSONObject("review_date");
			JSONObject expiryObj = entityJson.getJSONObject("expiry_date");
			// getLong throws if either date object lacks a numeric "value".
			Long reviewDateLong = (Long) reviewObj.getLong("value");
			Long expiryDateLong = (Long) expiryObj.getLong("value");
			int showReviewDays = SolutionUtil.getInstance().showSolutionReviewHeader(reviewDateLong);
			int showExpiryDays = SolutionUtil.getInstance().showSolutionExpiryHeader(expiryDateLong);
			reviewObj.put("review_days", showReviewDays);
			expiryObj.put("expiry_days", showExpiryDays);
			// These puts store back the same objects, which were already changed in place above.
			entityJson.put("review_date", reviewObj);
			entityJson.put("expiry_date", expiryObj);
		}
		// A counter is filled only when its key is present with JSON null; absent keys stay
		// absent, and the filler is the string "0", not the number 0.
		if(entityJson.has("likes") && entityJson.get("likes")==JSONObject.NULL){
			entityJson.put("likes", "0");
		}
		if(entityJson.has("dislikes") && entityJson.get("dislikes")==JSONObject.NULL){
			entityJson.put("dislikes", "0");
		}
		if(entityJson.has("total_comment_count") && entityJson.get("total_comment_count")==JSONObject.NULL){
			entityJson.put("total_comment_count", "0");
		}
		if(entityJson.has("public_comment_count") && entityJson.get("public_comment_count")==JSONObject.NULL){
			entityJson.put("public_comment_count", "0");
		}
	}
	
	/**
	 * Removes each given field whose name is not in the requester list, changing the bean in place
	 * and returning it; an empty field list removes nothing.
	 */
	public EntityBeanObject modifyResponseForRequester(EntityBeanObject entityJson,List<Field> fields) 
	{
		ArrayList reqFields = SolutionUtil.getRequesterFields();
		for(Field field : fields)
		{
			if(!reqFields.contains(field.getName()))
			{
				entityJson.remove(field);
			}
		}
		return entityJson;
	}
}
