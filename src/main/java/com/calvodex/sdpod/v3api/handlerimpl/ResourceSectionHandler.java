/*
 * Manages resource sections of a service catalog: it re-enables a section's template associations
 * and deletes sections in two phases. In the delete flow, markAsDeleted runs before handleDelete.
 * For each id it closes the gap the section leaves in each template layout, checks whether any
 * request uses the section, and stores a per-id "ResSectionCanBeDeleted" flag on the current API
 * request. handleDelete reads that flag to choose between real removal, with maintenance cleanup
 * of request data, and an error. setOrderForResourceDeletion and activateResourceAssociations both
 * rewrite RESOURCE_COLUMN and RESOURCE_ORDER in ResourceTemplateMapping.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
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

public class ResourceSectionHandler extends CachedEntityHandler {
	
	/**
	 * Convenience operation name that puts the section back into the layout of every template
	 * mapped to it.
	 */
	private static final String ENABLE_ASSOCIATIONS = "enable_associations";
	private static final String GET_OPTIONS = "options";
	
	public ResourceSectionHandler(Entity entity) {
		super(entity);			
	}
	
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		
		String operationName = apiRequest.convenienceOperationName;
		Long resourceSectionId = apiRequest.entityId;
		
		// Any other operation name, or none, goes to the superclass handler.
		if (ENABLE_ASSOCIATIONS.equals(operationName)) {
			EntityOrRelationshipResponse entityRes = new EntityOrRelationshipResponse("resources");
			EntityMessages resEntityMsg = new EntityMessages(resourceSectionId);
			
				DataObject resTemp_dobj = ResourceQuestionUtil.getInstance().getAssociatedTemplatesDO(resourceSectionId);
				
				// Template ids are collected from the mapping rows first and then activated one by
				// one. activateResourceAssociations swallows its own errors, so the success
				// message is added even if some templates were not updated.
				Iterator itr = resTemp_dobj.getRows("ResourceTemplateMapping");
				ArrayList<Long> templateList = new ArrayList<>();
				while(itr.hasNext()) {
					Row resTempRow = (Row) itr.next();
					Long templateId = (Long ) resTempRow.get("TEMPLATEID");
					templateList.add(templateId);
				}
				for(int i = 0; i<templateList.size(); i++ ) {
					Long templatId = templateList.get(i);
					activateResourceAssociations(templatId, resourceSectionId);
				}
				
				resEntityMsg.addLocalizedSuccessMessage("enable.association.success.msg");
				apiRequest.er.addMessages(resEntityMsg);
  				return new APIResult(apiRequest.er);
			
		}
		
		return super.handleOperation(apiRequest);
	}
	
	
	/**
	 * Runs per section id before handleDelete and leaves the flag that handleDelete checks. In-use
	 * sections are soft-deleted on CatalogResource instead of being removed.
	 */
	@Override
	protected void markAsDeleted(final Entity entity, final Long[] ids, final List<APIRequest> reqList) throws SDPAPIException
	{
		try
		{
			for(int i=0; i<ids.length; i++) {
				Long resId = ids[i];
				
				DataObject templateDO = ResourceQuestionUtil.getInstance().getAssociatedTemplatesDO(resId);
				
				boolean isSectionInUse = false;
				ArrayList<Long> associatedTemplateIds = new ArrayList<>();
				Iterator itr = templateDO.getRows("ResourceTemplateMapping");
				while(itr.hasNext()) {
					Row resTempRow = (Row) itr.next();
					Long templateId = (Long) resTempRow.get("TEMPLATEID");
					Boolean is_inactive_association = (Boolean) resTempRow.get("ISDELETED");
					Integer resource_order = (Integer) resTempRow.get("RESOURCE_ORDER");
					// Only active mappings still placed in a layout get reordered. An order of -1
					// is the value setOrderForResourceDeletion gives a section it has already
					// taken out.
					if(!is_inactive_association && resource_order != -1) {
						setOrderForResourceDeletion(resId, templateId, resource_order);
					}
					associatedTemplateIds.add(templateId);
				}
				
				// With no mapped templates the usage check is skipped, so the section counts as
				// not in use and its flag becomes true.
				if(!associatedTemplateIds.isEmpty()){
					isSectionInUse = ServiceCatalogUtil.getInstance().isResourceSectionUsedInRequest(resId,associatedTemplateIds.toArray());
				}
				
				// For a section in use, the false flag makes handleDelete throw 4005, and the
				// CatalogResource row is flagged ISDELETED instead.
				if(isSectionInUse){
					APIContext.getAPIRequest().setTransientValue("ResSectionCanBeDeleted" + resId, false);
					UpdateQueryImpl uql = new UpdateQueryImpl("CatalogResource");
					Criteria cri = new Criteria(Column.getColumn("CatalogResource","UID"), resId, 0);
					uql.setCriteria(cri);
					uql.setUpdateColumn("ISDELETED", Boolean.TRUE);
					DataAccessUtil.getInstance().update(uql);
				} else {
					APIContext.getAPIRequest().setTransientValue("ResSectionCanBeDeleted" + resId, true);
				}
			}
		}	
		catch(Exception ex){
			ex.printStackTrace();
		}
		
	}

	/**
	 * Removes the section only when markAsDeleted left the flag for its id true. An absent flag
	 * counts as false.
	 */
	@Override
	protected void handleDelete(final DataObject entityDO,final APIRequest apiRequest,final EntityBeanObject property) throws DataAccessException, Exception {
		String canDeleteKey = "ResSectionCanBeDeleted" + property.getLong("id");
		if(apiRequest.getTransientValue(canDeleteKey)!= null && (boolean)apiRequest.getTransientValue(canDeleteKey)){
			// The template list is read before the superclass delete runs and later drives the
			// maintenance cleanup.
			ArrayList<Long> associatedTemplates = ResourceQuestionUtil.getInstance().getAssociatedTemplates(property.getLong("id"));
			super.handleDelete(entityDO,apiRequest,property);
			if(!associatedTemplates.isEmpty()){
				// Groups question columns by table. For example, two questions on table T with
				// columns c1 and c2 give {"T":["c1","c2"]}.
				JSONObject usageObj = new JSONObject();
				int associatedQstnCount = property.optJSONArray("question_associations",new JSONArray()).length();
				for(int index = 0; index< associatedQstnCount; index++){
					EntityBeanObject questionObj = ((EntityBeanObject) property.getJSONArray("question_associations").get(index)).getEntityBeanObject("question");
					String tableName = questionObj.optString("table_name");
					String columnName = questionObj.optString("column_name");
					if(!usageObj.has(tableName)){
						usageObj.put(tableName, new JSONArray());
					}
					usageObj.getJSONArray(tableName).put(columnName);
				}
				ServiceCatalogUtil.getInstance().deleteResourceDataInMaintenance(null, associatedTemplates.toArray(), usageObj);
			}
		} else {
			throw new SDPAPIException(4005); 
		}
	}
	
	/**
	 * Reads the template's mapping rows that match the order criterion, sorted by column and then
	 * order. It takes the deleted section out of the layout and shifts the other matched rows up
	 * by one, then saves everything in one update.
	 */
	protected void setOrderForResourceDeletion(Long resId, Long templateId, Integer curResOrder) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
		Criteria crit=new Criteria(Column.getColumn("ResourceTemplateMapping","TEMPLATEID"),templateId,0);
		crit = crit.and(new Criteria(Column.getColumn("ResourceTemplateMapping","RESOURCE_ORDER"), curResOrder, 4));
		query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_COLUMN"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"), true));
		query.setCriteria(crit);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Iterator itr = dobj.getRows("ResourceTemplateMapping");
		while(itr.hasNext()){
			Row tempResRow = (Row) itr.next();
			Long templateResourceId = (Long) tempResRow.get("RESOURCEID");
			// The section's own row gets column and order -1. Each other matched row moves up one,
			// so matched orders 4 and 5 become 3 and 4.
			if(resId.longValue() == templateResourceId.longValue()) {
				tempResRow.set("RESOURCE_COLUMN", -1);
				tempResRow.set("RESOURCE_ORDER", -1);
			} else {
				Integer resOrder = (Integer) tempResRow.get("RESOURCE_ORDER");
				tempResRow.set("RESOURCE_ORDER",resOrder - 1);
			}
			dobj.updateRow(tempResRow);
		}
		DataAccessUtil.getInstance().update(dobj);
	}
	
    /**
     * Appends the section to the end of a template's layout. It gives the section column 1 and the
     * order after the current highest, but only if its mapping row is not flagged ISDELETED.
     */
    protected void activateResourceAssociations(Long templateId, Long resId) throws Exception {
   		try {
   			SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
   			query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
   			// The descending sort on RESOURCE_ORDER makes the first row carry the highest order in
   			// the template.
   			query.addSortColumn(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"), false));
   			
   			Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping","TEMPLATEID"),templateId,0);
   			query.setCriteria(crit);
   			DataObject dobj = DataAccessUtil.getInstance().get(query);
   			
   			Row maxResOrderRow = dobj.getFirstRow("ResourceTemplateMapping");
   			Integer max_resource_order = (Integer) maxResOrderRow.get("RESOURCE_ORDER");
   			
   			Criteria resIdCrit = new Criteria(Column.getColumn("ResourceTemplateMapping","RESOURCEID"),resId,0);
   			Row resRow = dobj.getRow("ResourceTemplateMapping", resIdCrit);
   			// If the highest order is 4, the section lands at order 5 in column 1. A mapping
   			// flagged ISDELETED is left as it is.
   			if(!resRow.getBoolean("ISDELETED")) {
	   			resRow.set("RESOURCE_COLUMN", 1);
	   			resRow.set("RESOURCE_ORDER", max_resource_order + 1);
	   			dobj.updateRow(resRow);
	   			ResourcesUtil.getInstance().update(dobj);
   			}
   		}catch (Exception e) {
   			e.printStackTrace();
		}
    }

}
