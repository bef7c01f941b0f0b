/*
 * Adds release-specific checks on top of the generic multi-level approval checks inherited from
 * MLAModuleValidator. validateApprovalLevel runs the parent checks and then limits a numeric rule
 * value to four accepted values. validateResetApprovalLevels reads the release id and the stage
 * ids from the request's transient values. It then asks isStageVisited whether the lowest of those
 * stages was left and entered again, judged from the release's status comments fetched through the
 * list API in ascending id order.
 */
package com.calvodex.servicedesk.release.validator;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseApprovalValidator extends MLAModuleValidator{
	
	/**
	 * Shared instance that getInstance creates on its first call and returns on every later call.
	 */
	private static ReleaseApprovalValidator releaseApprovalValidator = null;
	
	private ReleaseApprovalValidator() {
		
	}
	
	public static ReleaseApprovalValidator getInstance(){
		if(releaseApprovalValidator == null){
			releaseApprovalValidator = new ReleaseApprovalValidator();
		}
		return releaseApprovalValidator;
	}
	
	@Override
	public void validateApprovalLevel(Map<String,FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		// Parent checks run first, so any error they raise is reported before the rule check
		// below.
		super.validateApprovalLevel(diff, currentBean, apiRequest);
		String rule = currentBean.getJSONObject("rule").getString("value");
		
		// Only numeric rules are restricted: for example "50" passes and "60" throws error 4201 on
		// "approval", while a non-numeric rule is never rejected here.
		if(StringUtil.isNumeric(rule) && !"33".equals(rule) && !"50".equals(rule) && !"75".equals(rule) && !"100".equals(rule))
		{
			throw new SDPAPIException("api.mla.change.incorrect.rule",4201,"approval");
		}
	}

	public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception {
		// Both transient values must already have been placed on the request by an earlier step;
		// the casts expect a Long and a JSONArray.
		Long releaseId = (Long)apiRequest.getTransientValue("approval_module_id");
		JSONArray stageId = (JSONArray)apiRequest.getTransientValue("stageid");
		boolean isValid = isStageVisited(releaseId,stageId);
		if(!isValid){
			throw new SDPAPIException("api.mla.change.stage.not.revisited",4201,"approval_level");
		}
	}
	
	public boolean validateStageId(Long stageId) throws Exception{
		JSONObject stageJSON = ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stageId, "id");
		return stageJSON != null;
	}
	
	public boolean isStageVisited(Long releaseId,JSONArray stageIds) throws Exception
	{
		boolean isValid = true;
		// Picks the smallest id in the array, for example [7, 3, 5] gives 3; an empty array fails
		// on getLong(0).
		Long stageId = stageIds.getLong(0);
		for(int i=0;i<stageIds.length();i++)
		{
			long currentStageId = stageIds.getLong(i);
			if(stageId > currentStageId)
			{
				stageId = currentStageId;
			}
		}
		boolean isVisitedOnce = false;
		boolean isVisitingAgain = false;
		Long previousStage = 0L;
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 100);
		listInfo.put("sort_field", "id");
		listInfo.put("sort_order", "asc");
		String reqPath = "/releases/"+releaseId+"/status_comments";
		// Fetches at most 100 status comments, sorted by id ascending, so only that many entries
		// are examined.
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_status_comment", listInfo, reqPath,null,true,false );
		JSONArray statusComments = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("status_comments");
		for(int i=0;i<statusComments.length();i++)
		{
			EntityBeanObject comment = (EntityBeanObject)statusComments.get(i);
			Long currentStageId = comment.getEntityBeanObject("stage").getId();
			// After the target stage has been seen once, a revisit means either the comment is
			// back on the target stage after a different stage, or the last comment is on another
			// stage. With target 3: [3, 4, 3] matches at the third entry, [3, 4] matches at the
			// last entry, and [3, 3] never matches.
			if(isVisitedOnce && ((currentStageId.equals(stageId) && !previousStage.equals(stageId)) || (i == (statusComments.length()-1) && currentStageId.equals(stageId)==false)))
			{
				isVisitingAgain = true;
				break;
			}
			else if(currentStageId.equals(stageId))
				isVisitedOnce = true;
			previousStage = currentStageId;
		}
		// With no revisit found, the method returns false and validateResetApprovalLevels throws
		// error 4201 on "approval_level".
		if(isVisitingAgain == false)
			isValid = false;
		return isValid;
	}
	
}
