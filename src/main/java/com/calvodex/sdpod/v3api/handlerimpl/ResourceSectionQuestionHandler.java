/*
 * Handles questions attached to resource sections. Listing sorts them into layout order. Deleting
 * a question first checks whether any request on the section's templates uses it: if not, the
 * question is removed and its maintenance data is cleaned up. In both cases ServiceCatalogUtil
 * recomputes the question order. Two convenience operations, a usage count and re-enabling a
 * question's associations, validate the question id first. markAsDeleted adds a follow-up update
 * on Resource_Question after the superclass soft delete.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceSectionQuestionHandler extends DefaultEntityHandler {
	
	public ResourceSectionQuestionHandler(Entity entity) {
		super(entity);
	}

	/**
	 * After the caller's sort is applied, QUESTION_COLUMN and then QUESTION_ORDER are added in
	 * ascending order, so questions list by column and then by position within the column.
	 */
	@Override
	protected void handleSortField(final ListInfo input,final SelectQuery query) throws Exception {
		super.handleSortField(input,query);
		final List sortColumns = query.getSortColumns();
		if (!sortColumns.contains("QUESTION_COLUMN")) {
			query.addSortColumn(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), true));
		}
		if (!sortColumns.contains("QUESTION_ORDER")) {
			query.addSortColumn(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_ORDER"), true));
		}
	}
	
	@Override
	protected void handleDelete(final DataObject entityDO,final APIRequest apiRequest,final EntityBeanObject property) throws DataAccessException, Exception {
		// The association's ids, order and column are read before any delete because
		// updateQuestionOrder still needs them afterwards.
		Row row = entityDO.getFirstRow("Resource_Question");
		Long resQuesAssoId = (Long) row.get("UID");
		Long resId = (Long) row.get("CatResID");
		Long questionId = (Long) row.get("QUESTIONID");
		Integer questionOrder = (Integer) row.get("QUESTION_ORDER");
		Integer questionColumn = (Integer) row.get("QUESTION_COLUMN");
		boolean isQuestionInUse = false;
		JSONObject usageObject = null;
		ArrayList<Long> associatedTemplates = new ArrayList<>();
		DataObject templateSectionAssociationDO = ResourceQuestionUtil.getInstance().getAssociatedTemplatesDO(resId);
		// Templates are gathered only when the mapping table is present. Otherwise the question
		// counts as not in use and usageObject stays null.
		if(templateSectionAssociationDO.containsTable("ResourceTemplateMapping")){
			Iterator templateSectionMappingIterator = templateSectionAssociationDO.getRows("ResourceTemplateMapping");
			while(templateSectionMappingIterator.hasNext()){
				Row templateSectionMappingRow = (Row) templateSectionMappingIterator.next();
				Long templateId = templateSectionMappingRow.getLong("TEMPLATEID");
				associatedTemplates.add(templateId);
			}
			
			if(!associatedTemplates.isEmpty()){
				EntityBeanObject questionObj = property.getEntityBeanObject("question");
				String tableName = questionObj.optString("table_name");
				String columnName = questionObj.optString("column_name");
				String fieldType = questionObj.optString("field_type");
				isQuestionInUse= ServiceCatalogUtil.getInstance().isResourceQuestionUsedInRequest(tableName,columnName,fieldType,associatedTemplates.toArray());
				// A single-entry usage map, for example {"T":["c1"]}, naming the question's column
				// for the maintenance cleanup.
				usageObject = new JSONObject().put(tableName,  new JSONArray().put(columnName));
			}
		}
		// A question that is in use is neither deleted nor reported as an error; only its order is
		// updated below.
		if(!isQuestionInUse){
			super.handleDelete(entityDO,apiRequest,property);
			if(!associatedTemplates.isEmpty()){
				ServiceCatalogUtil.getInstance().deleteResourceDataInMaintenance(null, associatedTemplates.toArray(), usageObject);
			}
		}
		// True only when the request was navigated from a resource_section parent, and passed on
		// to the order update.
		boolean fromResourceEntity = (apiRequest.navigationInfo != null) && Entity.getByName("resource_section").equals(apiRequest.navigationInfo.getParentEntity());
		ServiceCatalogUtil.getInstance().updateQuestionOrder(resId,questionId,resQuesAssoId,questionOrder,questionColumn,isQuestionInUse,fromResourceEntity);
	}
	
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;

		// Both question operations first check that the given id names an existing resource
		// question. Otherwise the request fails with 4001 before any work is done.
		if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationParam != null) {
			String convenienceOpName = apiRequest.convenienceOperationName;
			String qnId = apiRequest.convenienceOperationParam;
			if( ("get_question_resource_association_count".equals(convenienceOpName) || "enable_question_association".equals(convenienceOpName))  && qnId !=null) {
				boolean isQnExists = ResourceQuestionUtil.getInstance().isValidResourceQuestion(Long.parseLong(qnId));
				if(!isQnExists) throw new SDPAPIException("api.question.id.not.exists", 4001);
			}
			
		}
		
		// Returns the association count as a string, or "0" when no question id is supplied.
		if ("get_question_resource_association_count".equals(operationName)) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("resources");
			JSONObject countObj = new JSONObject();
			Long questionId = apiRequest.convenienceOperationParam != null && !"".equals(apiRequest.convenienceOperationParam.trim()) ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
			if (questionId != null) {
				String count = ResourceQuestionUtil.getInstance().getResourceQuestionCount(questionId).toString();
				countObj.put("count", count);
			} else {
				countObj.put("count", "0");
			}
			er.setData(countObj);
			return new APIResult(er);
			
		} else if("enable_question_association".equals(operationName)) {
			// Resets the question's position in every resource association, then reports success
			// for that question id. Without an id the request falls through to the superclass.
			EntityOrRelationshipResponse entityRes = new EntityOrRelationshipResponse("resources");
			Long questionId = apiRequest.convenienceOperationParam != null && !"".equals(apiRequest.convenienceOperationParam.trim()) ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
			if (questionId != null) {
				Long[] questionIds = { questionId};
				try {
					EntityMessages quesEntityMsg = new EntityMessages(questionId);
					ServiceCatalogUtil.getInstance().resetTheQuestionPositionInResourceAsso(questionIds);
					
					quesEntityMsg.addLocalizedSuccessMessage("enable.association.success.msg");
					apiRequest.er.addMessages(quesEntityMsg);
	  				return new APIResult(apiRequest.er);
				} catch (Exception e) {
					// API errors pass through unchanged, and any other failure becomes error 4004.
					if (e instanceof SDPAPIException) {
                        throw e;
					}
                    throw new SDPAPIException(4004);
				}
			}
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected void markAsDeleted(final Entity entity, final Long[] ids, final List<APIRequest> reqList) throws SDPAPIException {
		 // The superclass soft delete runs first. This update then limits IS_DELETED=false to the
		 // given ids whose QUESTION_ORDER meets the -1 criterion. Failures are only printed, so
		 // the superclass result stands.
		 super.markAsDeleted(entity, ids, reqList);
		 try{
 			UpdateQuery updateQuery = new UpdateQueryImpl("Resource_Question");
 			Criteria crit=new Criteria(Column.getColumn("Resource_Question","UID"),ids,8);
 			crit = crit.and(new Criteria(Column.getColumn("Resource_Question","QUESTION_ORDER"), -1, 0));
 			updateQuery.setCriteria(crit);
 			updateQuery.setUpdateColumn("IS_DELETED",false);
 			DataAccessUtil.getInstance().update(updateQuery);
 		}
 		catch(Exception ex)
 		{
 			ex.printStackTrace();
 		}
	}
}
